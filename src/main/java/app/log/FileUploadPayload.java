/*
 * Holds the four values of a file upload request: content type, form parameters as JSON, target
 * URL and success action status. Equality, hash and string form are built from all four fields.
 */
package app.log;

import checks.NullChecks;
import hashing.IteratorHelper;
import app.util.StringUtil;

import org.json.JSONObject;

public final class FileUploadPayload {
    public final String contentType;
    public final JSONObject params;
    public final String successActionStatus;
    public final String url;

    public FileUploadPayload(String contentType, JSONObject params, String url, String successActionStatus) {
        this.contentType = contentType;
        this.params = params;
        this.url = url;
        this.successActionStatus = successActionStatus;
    }

    @Override
    public final boolean equals(Object obj) {
        // The same reference is equal at once; otherwise each field must match under the
        // null-aware comparison, in declaration order.
        if (this != obj) {
            if (!(obj instanceof FileUploadPayload)) {
                return false;
            }
            FileUploadPayload fileUploadPayload = (FileUploadPayload) obj;
            if (!NullChecks.areEqual(this.contentType, fileUploadPayload.contentType)) {
                return false;
            }
            if (!NullChecks.areEqual(this.params, fileUploadPayload.params)) {
                return false;
            }
            if (!NullChecks.areEqual(this.url, fileUploadPayload.url)) {
                return false;
            }
            if (!NullChecks.areEqual(this.successActionStatus, fileUploadPayload.successActionStatus)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // All four fields must be non-null here, since the hash calls hashCode on each of them
        // directly.
        int hashCode = this.contentType.hashCode() * 31;
        // Multiplies the contentType hash by 31, adds params and multiplies by 31 again, folds in
        // url through combineHash, then adds the status hash last.
        return this.successActionStatus.hashCode() + IteratorHelper.combineHash((this.params.hashCode() + hashCode) * 31, 31, this.url);
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("FileUploadPayload(contentType=");
        sb.append(this.contentType);
        sb.append(", params=");
        sb.append(this.params);
        sb.append(", url=");
        sb.append(this.url);
        sb.append(", successActionStatus=");
        // Appends the status and the closing parenthesis and returns the finished text, e.g.
        // "FileUploadPayload(contentType=a, params={}, url=u, successActionStatus=201)".
        return StringUtil.appendChar(sb, this.successActionStatus, ')');
    }
}
