/* Stand-in for AMap (not served by any registry here): only the members this app calls. */
package com.amap.api.services.route;

/**
 * Holds no data in this stub, unlike AMap's, which carries the driving paths.
 */
public class DriveRouteResult {
}
