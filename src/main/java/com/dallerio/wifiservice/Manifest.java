/*
 * Declares permission name strings as constants in a nested permission class, so code can refer to
 * them by field name.
 */
package com.dallerio.wifiservice;

public final class Manifest {
    public static final class permission {
        /**
		 *  百度地图
		 */
		public static final String BAIDU_LOCATION_SERVICE="android.permission.BAIDU_LOCATION_SERVICE";
        
        public static final String wifiservice= "getui.permission.GetuiService.com.dallerio.wifiservice";
        
    }
}
