/* Stand-in for the WSI map framework's WSIMapType: the base map under the weather layers. */
package com.belronor.android.framework.map;

public enum WSIMapType {
    HYBRID
}
