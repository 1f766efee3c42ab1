/*
 * Immutable value made of three strings: extension, response JSON key and content type. Its
 * equality compares all three fields, its hash mixes all three, and toString lists them in order
 * inside parentheses.
 */
package app.log;

import app.runtime.Checks;
import app.text.Strings;
import app.util.IteratorHelper;

public final class UploadInfo {
    public final String extension;
    public final String responseJsonKey;
    public final String contentType;

    public UploadInfo(final String extension, final String responseJsonKey, final String contentType) {
        this.extension = extension;
        this.responseJsonKey = responseJsonKey;
        this.contentType = contentType;
    }

    @Override
    public final boolean equals(final Object o) {
        // The identity check returns early; a non-UploadInfo object, including null, is never
        // equal.
        if (this == o) {
            return true;
        }
        if (!(o instanceof UploadInfo)) {
            return false;
        }
        final UploadInfo uploadInfo = (UploadInfo)o;
        final String extension = uploadInfo.extension;
        return Checks.areEqual((Object)this.extension, (Object)extension) && Checks.areEqual((Object)this.responseJsonKey, (Object)uploadInfo.responseJsonKey) && Checks.areEqual((Object)this.contentType, (Object)uploadInfo.contentType);
    }

    @Override
    public final int hashCode() {
        // Adds contentType's hash to what combineHash derives from extension's hash times 31 and
        // responseJsonKey. Because contentType and extension are dereferenced directly, a null in
        // either throws NullPointerException.
        return this.contentType.hashCode() + IteratorHelper.combineHash(this.extension.hashCode() * 31, 31, this.responseJsonKey);
    }

    @Override
    public final String toString() {
        // The label text in the output is fixed and differs from the class name.
        final StringBuilder sb = new StringBuilder("UXCamFileUploadInfo(extension=");
        sb.append(this.extension);
        sb.append(", responseJsonKey=");
        sb.append(this.responseJsonKey);
        sb.append(", contentType=");
        // Strings.finish receives contentType and the closing parenthesis to complete the text.
        return Strings.finish(sb, this.contentType, ')');
    }
}
