// Stands in for LINE SDK v3 (jp.line.android.sdk.LineSdkContextManager).
package jp.line.android.sdk;

public class LineSdkContextManager {
    private static final LineSdkContext SDK_CONTEXT = new LineSdkContext();

    public static LineSdkContext getSdkContext() {
        return SDK_CONTEXT;
    }
}
