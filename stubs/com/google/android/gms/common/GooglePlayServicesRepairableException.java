// Stand-in for Google Play services' exception (an ad service, not served here): Play services
// are present but need a repair by the user.
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {
}
