// Stand-in for the Amazon purchasing SDK (stubs/): the class the plug-in looks up by name to tell whether the SDK is there.
package com.amazon.inapp.purchasing;

public final class ResponseReceiver {
}
