/*
 * Collects the app's shared constants: server endpoint URLs built by concatenation, the external
 * cache path, SharedPreferences file and key names, broadcast actions, the JSON status key,
 * user-facing messages and wifi security type codes. The server bases come from system properties
 * and are read once, when the class is initialized. Every URL derived from them is fixed from that
 * moment, so setting the property later changes nothing. Activities such as LoginActivity post to
 * these URLs and branch on the reply's "status" field.
 */
package com.dallerio.wifiservice;

import android.os.Environment;

public class GlobalConst {
	//服务器地址 (系统属性 wifiservice.server 可改)
	public static final String URL_REAL_SERVER = System.getProperty("wifiservice.server", "https://203.0.113.10");
	public static final String URL_LOCAL_SERVER = "http://192.168.0.29:8080";
	/**
	 * The pay base defaults to URL_REAL_SERVER with ":8080" appended. It must stay below
	 * URL_REAL_SERVER because its static initializer reads that field.
	 */
	public static final String URL_REAL_SERVER_PORT = System.getProperty("wifiservice.server.pay", URL_REAL_SERVER+":8080");
	public static final String URL_GET_ADDRESS_BY_BAIDUMAP = "http://api.map.baidu.com/geocoder";
	/**
	 * The payment endpoints hang off the port base rather than URL_SERVER_API, so overriding
	 * wifiservice.server.pay moves only these two URLs.
	 */
	public static final String URL_ZHIFUBAO_PAY = URL_REAL_SERVER_PORT+"/wifi_service/zhifubaopay";//支付宝支付
	public static final String URL_WEIXIN_PAY = URL_REAL_SERVER_PORT+"/wifi_service/weixinpay";//微信支付

	//服务器外接地址
	public static final String URL_SERVER_API = URL_REAL_SERVER+"/wifi_service/WifiApi";
	public static final String URL_DISCONNECT_WIFI = URL_SERVER_API + "/DisconnectWifi";//断开连接
	
	//wifi 相关
	public static final String URL_WIFI_REGISTER = URL_SERVER_API + "/WifiRegister";//wifi注册
	public static final String URL_GET_WIFI_INFO = URL_SERVER_API + "/GetWifiInfoByManager";//管理app获取wifi信息
	public static final String URL_GET_USER_MONEY = URL_SERVER_API + "/GetUserMoneyInfo";//管理app获取某个用户信息
	public static final String URL_GET_NEAR_WITHOUT_LOGIN = URL_SERVER_API + "/GetNearWifiListWithoutLogin";//首页Get附近wifi(未登陆)
	public static final String URL_GET_NEAR_WITH_LOGIN = URL_SERVER_API + "/GetNearWifiListWithinLogin";//首页Get附近wifi(已登陆)
	public static final String URL_WIFI_CONNECT = URL_SERVER_API + "/ConnectWifi";//连接wifi
	public static final String URL_CONNECT_BY_FREE = URL_SERVER_API + "/ConnectByFree";//免费连接wifi
	public static final String URL_GET_PAYINOUT = URL_SERVER_API + "/GetPayAndIncomeState";//wifi连接结束后获取数据
	public static final String URL_GET_TRADE = URL_SERVER_API + "/GetTradeNum";//wifi获得交易号
	public static final String URL_GET_SERVER_TIME = URL_SERVER_API + "/GetNowTime";//wifi获得服务器连接时间
	public static final String URL_GET_VERSION = URL_SERVER_API + "/GetVersionInfo";//wifi获得版本更新信息
	public static final String URL_GET_INTRODUCE = URL_SERVER_API + "/GetIntroduce";//wifi获得关于页面的信息
	public static final String URL_GET_RELATIVEWAY = URL_SERVER_API + "/GetRelativeWay";//wifi获得我的页面--其它方式赚钱列表
	public static final String URL_AP_MANAGE_LIST = URL_SERVER_API + "/GetWifiAndConnectedPhoneList";//wifi连接手机管理
	public static final String URL_REQUEST_RECHARGE = URL_SERVER_API + "/RequestRecharge";//提现
	
	
	//用户相关
	public static final String URL_LOGIN= URL_SERVER_API + "/PhoneLogin";//登录
	public static final String URL_REGISTER= URL_SERVER_API + "/PhoneRegister";//注册
	public static final String URL_FORGET_PASS= URL_SERVER_API + "/GetForgetPass";//找回密码
	public static final String URL_CHANGE_PHONE= URL_SERVER_API + "/PhoneChange";//更改注册电话
	public static final String URL_CHANGE_PWD= URL_SERVER_API + "/ChangePassword";//更改密码
	public static final String URL_SET_PUSH_ID= URL_SERVER_API + "/SetPushClientID";//设置推送id
	public static final String URL_GET_MESSAGE_LIST= URL_SERVER_API + "/GetMessageList";//获取消息列表
	public static final String URL_GET_MESSAGE_DETAIL= URL_SERVER_API + "/GetMessageDetail";//获取消息内容
	public static final String URL_GETPHONECODE = URL_SERVER_API+ "/GetPhoneCode";//获取验证码
	
	//文件
	public final static String ROOT_DIR = Environment.getExternalStorageDirectory().getAbsolutePath();
	
	/**
	 * The leading dot in the folder name hides it from default listings on Unix-style file
	 * systems.
	 */
	public static final String CACHE_DIR = ROOT_DIR + "/.wifiService" ; 	
	
	//SharedPreferences
	public static final String PREFERENCE_NAME = "preference_wifi_service";
	
	public static final String PREF_KEY_CUR_WIFI_SERVICE = "key_cur_wifi_service";
	public static final String PREF_KEY_AUTHTOKEN = "key_authtoken";
	public static final String PREF_KEY_GETUI_CID = "key_getui_cid";
	public static final String PREF_KEY_CUR_WIFI_NETWORK_ID = "key_cur_wifi_service_network_id";
	public static final String PREF_KEY_CUR_WIFI_SSID = "key_cur_wifi_ssid";
	public static final String PREF_KEY_CUR_WIFI_PWD = "key_cur_wifi_pwd";
	public static final String PREF_KEY_CUR_WIFI_BSSID = "key_cur_wifi_bssid";
	public static final String PREF_KEY_CUR_WIFI_CONNECT_TIME = "key_cur_wifi_connect_time";
	
	// 用户信息
	public static final String PREF_KEY_USER_LOGIN_STATUS = "key_user_login_status";
	public static final String PREF_KEY_USER_PHONE = "key_user_phone";
	public static final String PREF_KEY_USER_PW = "key_user_pw";
	public static final String PREF_KEY_USER_MONEY = "key_user_money";
	public static final String PREF_KEY_USER_INMONEY = "key_user_inmoney";//累计提现
	public static final String PREF_KEY_USER_OUTMONEY = "key_user_outmoney";//累计收入
	public static final String PREF_KEY_USER_TYPE = "key_user_type";//1为使用者2为联盟商
	
	/**
	 * Selector codes for user fields. The value 6 is skipped, so code keyed on them must not
	 * assume a contiguous range from 1 to 7.
	 */
	public static final int USER_INMONEY = 1;
	public static final int USER_MONEY = 2;
	public static final int USER_OUTMONEY = 3;
	public static final int USER_PHONE = 4;
	public static final int USER_PW = 5;
	public static final int USER_TYPE = 7;
	
	//新消息
	public static final String PREF_KEY_NEWS_COUNT = "key_news_count";
	
	/**
	 * The sender and receiver must use the identical action string, or the broadcast is never
	 * delivered.
	 */
	public static final String BROADCAST_NEWS = "com.dallerio.wifiservice.broadcast.news";//广播接收key
	public static final String BROADCAST_PAY = "com.dallerio.wifiservice.broadcast.pay";//支付成功广播
	
	//标准返回型json
	public static final String _STATUS_ = "status";
	
	public static final String MSG_SERVER_ERROR = "服务器 错误。";
	public static final String MSG_NETWORK_ERROR = "网络错误请检查网络设置。";
	
	public static final String MSG_CONNECTING = "连接中...";
	public static final String MSG_WAITING = "请稍等...";
	
	//wifi类型
	public static final int WIFI_TYPE_WPA = 1;
	public static final int WIFI_TYPE_WEP = 2;
	public static final int WIFI_TYPE_OPEN = 3;
	
	
	
}
