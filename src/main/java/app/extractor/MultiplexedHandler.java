/*
 * One class serves as many small callbacks, and the int passed to the constructor fixes which
 * branch each method runs. Media paths hand a camera-style request a detached SurfaceTexture
 * surface, load optional Media3 extractors by reflection, and list extractor instances. A data
 * path reads transport contexts from SQLite, and color paths convert between linear and sRGB
 * values. The apply_2 branch for 6 builds a second instance with 8 to map list elements, and k
 * either builds a lazily shared registrar or delegates to FirebaseInstallationsRegistrar.
 */
package app.extractor;

import C4.i_2;

import E.G0_2;
import E.d0_2;
import E.e0_2;
import E.s0;

import E2.H_2;
import E2.g0_2;

import K0.h_2;

import M2.p_2;
import M2.s_2;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.util.Base64;
import android.view.Surface;

import b6.I_2;
import b6.r_2;

import com.google.firebase.installations.FirebaseInstallationsRegistrar;

import h2.P_2;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;

import la.l;

import x.v0_2;

import x6.o_2;

/**
 * Several small callbacks in one class; {@code variant} selects which behaviour each method has.
 */
public final class MultiplexedHandler implements u8.a_2, s.a_2, a6.e_2, k2.c_2, J4.f_2, x6.c_2, h_2, s_2,
        s0, x5.a_2 {

    /**
     * Fixed at construction; any value a method's switch does not name takes that method's default
     * branch.
     */
    public final int variant;

    @Override
    public void a(G0_2 request) {
        // Sizes the buffer to request.b, then detaches the texture from the GL context before
        // wrapping it in a Surface, which goes to the request with l.k() and a P.d_2 built from
        // both objects.
        SurfaceTexture surfaceTexture = new SurfaceTexture(0);
        surfaceTexture.setDefaultBufferSize(request.b.getWidth(), request.b.getHeight());
        surfaceTexture.detachFromGLContext();
        Surface surface = new Surface(surfaceTexture);
        request.b(surface, l.k(), new P.d_2(surface, surfaceTexture, 0));
    }

    public MultiplexedHandler(int variant) {
        this.variant = variant;
    }

    @Override
    public void h(Bitmap bitmap) {

    }

    /**
     * The default shuts down the executor passed in; 7 only reads field b, so a null b throws
     * NullPointerException.
     */
    @Override
    public void accept(Object obj) {
        switch (this.variant) {
            default:
                ((ExecutorService) obj).shutdown();

                return;

            case 7:
                ((g0_2) obj).b.getClass();

        }
    }

    @Override
    public Object apply_2(Object obj) {
        switch (this.variant) {
            default:
                return obj;

            case 1: {
                List list = (List) obj;

                return null;
            }

            case 4: {
                List list = (List) obj;
                d0_2 unused = e0_2.B;

                return null;
            }

            // Every row becomes one object, built from backend name, priority and extras, and
            // column 0 is not read; if no context has events, the result is an empty list.
            case 14:

                SQLiteDatabase sQLiteDatabase = (SQLiteDatabase) obj;

                // Every transport context that still has stored events.
                Cursor rawQuery = sQLiteDatabase.rawQuery("SELECT distinct t._id, t.backend_name, t.priority, t.extras FROM transport_contexts AS t, events AS e WHERE e.context_id = t._id", new String[0]);

                try {

                    ArrayList arrayList = new ArrayList();
                    while (rawQuery.moveToNext()) {
                        C3.d_2 eventInternal = i_2.a();
                        eventInternal.N(rawQuery.getString(1));
                        Integer valueOf = Integer.valueOf(rawQuery.getInt(2));
                        int intValue = valueOf.intValue();

                        eventInternal.G = M4.a_2.b(intValue);
                        String string = rawQuery.getString(3);
                        // Base64 flags 0 are DEFAULT; a NULL extras column stays null instead of
                        // being decoded.
                        eventInternal.F = string == null ? null : Base64.decode(string, 0);
                        arrayList.add(eventInternal.j());
                    }

                    return arrayList;

                } finally {
                    // The finally closes the cursor even when reading or decoding throws.
                    rawQuery.close();
                }

            case 2:

                return I_2.A(((F2.h_2) obj).x);

            case 5:

                p_2 extractor = (p_2) obj;
                // This call only makes a null extractor fail with NullPointerException before the
                // name is read.
                extractor.getClass();

                return extractor.getClass().getSimpleName();

            case 6:

                // The variant 8 handler passed here maps each P_2 element to its c field.
                return I_2.s(r_2.w(((H_2) obj).j().b, new MultiplexedHandler(8)));

            case 8:

                return ((P_2) obj).c;

            case 11:

                return ((j3.a_2) obj).b;

            case 12:

                return ((j3.a_2) obj).c;

        }
    }

    @Override
    public p_2[] b() {
        switch (this.variant) {
            default:
                return new p_2[]{new R2.c_2()};

            case 22:
                return new p_2[]{new N2.a_2(0)};

        }
    }

    @Override
    public double c(double value) {
        switch (this.variant) {
            default:
                return value;

            case 16:

                // Linear to sRGB-encoded value.
                double magnitude = Math.abs(value);

                // Below the threshold the curve is linear: 0.002 / 0.07739938 gives about 0.0258.
                // copySign mirrors negative inputs.
                if (magnitude >= 0.0031308049535603718) {

                    return Math.copySign((Math.pow(magnitude, 0.4166666666666667) - 0.05213270142180095) / 0.9478672985781991, value);

                } else {
                    return Math.copySign(magnitude / 0.07739938080495357, value);
                }

            case 17:

                // sRGB-encoded value to linear.
                double encodedMagnitude = Math.abs(value);

                if (encodedMagnitude >= 0.04045) {
                    // Example: 0.5 passes the 0.04045 test, so 0.94787 * 0.5 + 0.05213 = 0.52607,
                    // and raised to 2.4 that is about 0.214.
                    return Math.copySign(Math.pow(0.9478672985781991 * encodedMagnitude + 0.05213270142180095, 2.4), value);
                } else {
                    return Math.copySign(encodedMagnitude * 0.07739938080495357, value);
                }

        }
    }

    public Constructor getExtractorConstructor() throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        Constructor constructor = null;

        switch (this.variant) {
            default:
                // asSubclass throws ClassCastException if the loaded class does not extend p_2;
                // forName throws if the class is absent.
                return Class.forName("androidx.media3.decoder.midi.MidiExtractor").asSubclass(p_2.class).getConstructor(null);

            case 20:
                // The FLAC extractor is offered only when the static isAvailable returns TRUE;
                // otherwise null is returned, so callers must handle a missing constructor.
                if (Boolean.TRUE.equals(Class.forName("androidx.media3.decoder.flac.FlacLibrary").getMethod("isAvailable", null).invoke(null, null))) {
                    return Class.forName("androidx.media3.decoder.flac.FlacExtractor").asSubclass(p_2.class).getConstructor(Integer.TYPE);
                }

                return constructor;

        }
    }

    @Override
    public Object g(x5.h_2 obj) {
        switch (this.variant) {
            default:
                return -1;
            case 24:
                return 403;

        }
    }

    @Override
    public Object k(v0_2 obj) {
        switch (this.variant) {
            default: {
                Set set = obj.e(o_2.a(R6.a_2.class));
                // Lazily created shared instance, double-checked under the class lock.
                R6.c_2 registrar = R6.c_2.b;
                // The field is read again inside the lock so that two threads racing past the
                // first check build only one instance.
                if (registrar == null) {
                    synchronized (R6.c_2.class) {
                        registrar = R6.c_2.b;
                        if (registrar == null) {
                            registrar = new R6.c_2();
                            registrar.a = new HashSet<>();
                            R6.c_2.b = registrar;
                        }
                    }
                }
                return new R6.b_2(set, registrar);
            }
            case 15:
                return FirebaseInstallationsRegistrar.a(obj);
        }
    }
}
