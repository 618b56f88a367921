/*
 * Static helpers that each return a new Android ad-services builder: one for a measurement
 * deletion request, one for web source parameters tied to a Uri, and one for a topics request;
 * noOp does nothing.
 */
package androidx.tracing;

import android.adservices.measurement.DeletionRequest;
import android.adservices.measurement.WebSourceParams;
import android.adservices.topics.GetTopicsRequest;
import android.net.Uri;

public final /* synthetic */ class Trace$$ExternalSyntheticApiModelOutline0 {
    public static /* synthetic */ void noOp() {
    }

    public static /* synthetic */ DeletionRequest.Builder newDeletionRequestBuilder() {
        return new DeletionRequest.Builder();
    }

    /**
     * The Uri is passed unchanged to the WebSourceParams.Builder constructor.
     */
    public static /* synthetic */ WebSourceParams.Builder newWebSourceParamsBuilder(Uri uri) {
        return new WebSourceParams.Builder(uri);
    }

    public static /* synthetic */ GetTopicsRequest.Builder newGetTopicsRequestBuilder() {
        return new GetTopicsRequest.Builder();
    }
}
