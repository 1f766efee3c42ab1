/*
 * Holds one of two layouts chosen by constructor. The no-argument form fills entries, keys and
 * tags with ArrayLists and the JSON fields with JSONArrays. The three-argument form stores
 * HashMaps, a ProxyHolder, an AssetManager and a scale. Each method casts the Object fields to the
 * type it expects: lastLabel, collectLabels and countEligible need the list form, and loadLayers
 * needs the map form; using the other form throws ClassCastException. writeEvents is static and
 * only touches the array it is given.
 */
package app.log;

import android.content.res.AssetManager;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import app.binder.OverlayDelegate;
import app.binder.OverlayDelegateProxy;
import app.binder.ParcelHelper;
import app.camera.CameraException;
import app.delegate.MapDelegate;
import app.gesture.GestureEvent;
import app.mapping.OverlayConverter;
import app.maps.OverlayEntry;
import app.maps.OverlaySpec;
import app.overlay.Overlay;
import app.overlay.OverlayOptions;
import app.runtime.Checks;
import app.support.Resolver;
import app.support.ResultHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class EventSession {
    /**
     * An ArrayList of GestureTarget in the list form, or a HashMap from converter id to
     * OverlayEntry in the map form.
     */
    public final Object entries;
    public Object jsonEntries;
    /**
     * In the map form, a HashMap from the overlay's getId() back to the converter id stored in
     * entries.
     */
    public final Object keys;
    /**
     * A JSONArray in the list form, or the AssetManager handed to OverlayConverter in the map
     * form.
     */
    public Object jsonTags;
    /**
     * An ArrayList in the list form, or the ProxyHolder whose delegate makes the binder call in
     * loadLayers.
     */
    public final Object tags;
    /**
     * Assigned only by the three-argument constructor, so it stays 0 in the list form.
     */
    public float scale;
    /**
     * Set to Resolver(19) by the three-argument constructor and left null by the no-argument one.
     */
    public Object resolver;

    /**
     * List form: scale stays 0, resolver stays null, and loadLayers cannot be used.
     */
    public EventSession() {
        this.entries = new ArrayList<GestureTarget>();
        this.keys = new ArrayList<Object>();
        this.tags = new ArrayList<Object>();
        this.jsonEntries = new JSONArray();
        this.jsonTags = new JSONArray();
    }

    /**
     * Appends one JSON object per record to jsonArray with name, time, screen and params, and adds
     * internal=true only when the flag is set.
     */
    public static void writeEvents(final ArrayList list, final JSONArray jsonArray) {
        Checks.checkNotNull((Object)list);
        final Iterator<EventRecord> iterator = list.iterator();
        try {
            while (iterator.hasNext()) {
                final EventRecord eventRecord = iterator.next();
                Checks.checkNotNull((Object)eventRecord);
                final JSONObject jsonObject = new JSONObject();
                jsonObject.put("name", (Object)eventRecord.name);
                // Rounds time to three decimals through an English-locale string, so the decimal
                // separator is a dot; for example, 1.23456 becomes 1.235.
                jsonObject.put("time", (Object)Float.valueOf(String.format(Locale.ENGLISH, "%.3f", new Object[]{eventRecord.time})));
                jsonObject.put("screen", (Object)eventRecord.screen);
                if (eventRecord.internal) {
                    jsonObject.put("internal", true);
                }
                final HashMap<String, Object> params = eventRecord.params;
                jsonObject.put("params", new JSONObject(params));
                jsonArray.put((Object)jsonObject);
            }
        }
        catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * For each OverlaySpec, converts it to options and an id, sends the options through the map
     * delegate, wraps the returned delegate in an Overlay, and records it.
     */
    public void loadLayers(final List list) {
        for (final OverlaySpec spec : (List<OverlaySpec>) list) {
            final ResultHolder holder = new ResultHolder(14);
            final String id = OverlayConverter.convert(spec, holder, (AssetManager) this.jsonTags, this.scale, (Resolver) this.resolver);
            // The converter hands back the options through holder.value and returns the id.
            final OverlayOptions options = (OverlayOptions) holder.value;
            final ProxyHolder proxyHolder = (ProxyHolder) this.tags;
            // getClass() throws NullPointerException here if tags is null, before any parcel is
            // built.
            proxyHolder.getClass();
            Overlay overlay = null;
            OverlayDelegate delegate = null;
            Overlay result;
            try {
                // tags holds the ProxyHolder that the map-based constructor was given.
                final com.google.android.gms.internal.measurement.x_2 proxy = (MapDelegate) proxyHolder.delegate;
                final Parcel data = proxy.F();
                ParcelHelper.write(data, options);
                final Parcel reply = proxy.b(data, 12);
                final IBinder strongBinder = reply.readStrongBinder();
                // Prefers a local delegate from queryLocalInterface and otherwise wraps the binder
                // in a proxy; a null binder leaves delegate null.
                lookup: {
                    if (strongBinder != null) {
                        final IInterface queryLocalInterface = strongBinder.queryLocalInterface("com.google.android.gms.maps.model.internal.IGroundOverlayDelegate");
                        if (queryLocalInterface instanceof OverlayDelegate) {
                            delegate = (OverlayDelegate) queryLocalInterface;
                            break lookup;
                        }
                        delegate = new OverlayDelegateProxy(strongBinder, "com.google.android.gms.maps.model.internal.IGroundOverlayDelegate", 3);
                    }
                }
                // The reply is recycled on both lookup paths, but a RemoteException thrown earlier
                // skips this step.
                reply.recycle();
                if (delegate != null) {
                    overlay = new Overlay(delegate);
                }
                result = overlay;
            }
            catch (RemoteException cause) {
                // Rethrown as unchecked CameraException, which also stops the remaining specs.
                throw new CameraException(cause);
            }
            // A null binder reply skips the spec without an error; a repeated converter id
            // replaces the earlier entry.
            if (result != null) {
                // The flag records whether the spec carried data.
                final OverlayEntry entry = new OverlayEntry(result, spec.data != null);
                ((HashMap)this.entries).put(id, entry);
                ((HashMap)this.keys).put(result.getId(), id);
            }
        }
    }

    /**
     * Returns the label of the last GestureTarget in entries, or an empty string when the list is
     * empty.
     */
    public String lastLabel() {
        String label;
        if (!((ArrayList)this.entries).isEmpty()) {
            final GestureTarget gestureTarget = ((ArrayList<GestureTarget>)((EventSession)this).entries).get(((ArrayList)((EventSession)this).entries).size() - 1);
            Checks.checkNotNull((Object)gestureTarget);
            label = gestureTarget.label;
        }
        else {
            label = "";
        }
        return label;
    }

    /**
     * Builds a set with one Label wrapper for each GestureTarget's label.
     */
    public HashSet collectLabels() {
        final HashSet<Label> set = new HashSet<Label>();
        for (final GestureTarget gestureTarget : (ArrayList<GestureTarget>) this.entries) {
            Checks.checkNotNull((Object)gestureTarget);
            set.add(new Label(gestureTarget.label));
        }
        return set;
    }

    /**
     * Counts, across every target's gestures, those whose type is not excluded.
     */
    public int countEligible() {
        int n = 0;
        for (final GestureTarget gestureTarget : (ArrayList<GestureTarget>) this.entries) {
            Checks.checkNotNull((Object)gestureTarget);
            for (final GestureEvent event : (ArrayList<GestureEvent>) gestureTarget.gestures) {
                // Types 2, 3, 4, 5 and 10 are excluded; for example, a target whose gestures have
                // types 1, 3 and 7 adds 2.
                if (event.type != 10 && event.type != 3 && event.type != 4 && event.type != 5 && event.type != 2) {
                    ++n;
                }
            }
        }
        return n;
    }

    /**
     * Map form used by loadLayers; jsonEntries is never assigned here and so stays null.
     */
    public EventSession(final ProxyHolder tags, final AssetManager jsonTags, final float scale) {
        Resolver defaultResolver = new Resolver(19);
        this.entries = new HashMap();
        this.keys = new HashMap();
        this.tags = tags;
        this.jsonTags = jsonTags;
        this.scale = scale;
        this.resolver = defaultResolver;
    }
}
