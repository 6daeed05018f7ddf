/*
 * Maps an error code from the Weibo API to the id of a string resource, which GoRequestListener
 * turns into toast text. The switch covers fixed codes only. Each listed code returns the resource
 * named error_ followed by the same number, and codes 20301 and 21301 share error_20301. Any other
 * value returns error_unknown, including gaps such as 10009 or 20004.
 */
package com.oblelix.go.engine;

import com.oblelix.go.R;

/**
 * 获取微博接口错误描述
 */
public class WeiboAPIErrorHelper {
	/**
	 * 获得具体错误信息
	 * @param errorCode 接口返回的错误码
	 * @return 错误信息的字符串资源id
	 */
	public static int getErrorInfo(int errorCode) {
		// This starting value is kept only by the 20301 and 21301 cases, because every other path,
		// the default included, assigns its own id.
		int resultId = R.string.error_20301;
		// For example, 10006 returns error_10006, 21301 returns error_20301 and 99999 returns
		// error_unknown.
		switch (errorCode) {
		// Codes in the 10001 to 10025 range. 10009, 10015 and 10019 have no case and fall to the
		// default.
		case 10001:
			resultId = R.string.error_10001;
			break;
		case 10002:
			resultId = R.string.error_10002;
			break;
		case 10003:
			resultId = R.string.error_10003;
			break;
		case 10004:
			resultId = R.string.error_10004;
			break;
		case 10005:
			resultId = R.string.error_10005;
			break;
		case 10006:
			resultId = R.string.error_10006;
			break;
		case 10007:
			resultId = R.string.error_10007;
			break;
		case 10008:
			resultId = R.string.error_10008;
			break;
		case 10010:
			resultId = R.string.error_10010;
			break;
		case 10011:
			resultId = R.string.error_10011;
			break;
		case 10012:
			resultId = R.string.error_10012;
			break;
		case 10013:
			resultId = R.string.error_10013;
			break;
		case 10014:
			resultId = R.string.error_10014;
			break;
		case 10016:
			resultId = R.string.error_10016;
			break;
		case 10017:
			resultId = R.string.error_10017;
			break;
		case 10018:
			resultId = R.string.error_10018;
			break;
		case 10020:
			resultId = R.string.error_10020;
			break;
		case 10021:
			resultId = R.string.error_10021;
			break;
		case 10022:
			resultId = R.string.error_10022;
			break;
		case 10023:
			resultId = R.string.error_10023;
			break;
		case 10024:
			resultId = R.string.error_10024;
			break;
		case 10025:
			resultId = R.string.error_10025;
			break;
		// Codes from 20001 upward. This block is sparse: 20004, 20010, 20011 and 20024 to 20030
		// have no case.
		case 20001:
			resultId = R.string.error_20001;
			break;
		case 20002:
			resultId = R.string.error_20002;
			break;
		case 20003:
			resultId = R.string.error_20003;
			break;
		case 20005:
			resultId = R.string.error_20005;
			break;
		case 20006:
			resultId = R.string.error_20006;
			break;
		case 20007:
			resultId = R.string.error_20007;
			break;
		case 20008:
			resultId = R.string.error_20008;
			break;
		case 20009:
			resultId = R.string.error_20009;
			break;
		case 20012:
			resultId = R.string.error_20012;
			break;
		case 20013:
			resultId = R.string.error_20013;
			break;
		case 20014:
			resultId = R.string.error_20014;
			break;
		case 20015:
			resultId = R.string.error_20015;
			break;
		case 20016:
			resultId = R.string.error_20016;
			break;
		case 20017:
			resultId = R.string.error_20017;
			break;
		case 20018:
			resultId = R.string.error_20018;
			break;
		case 20019:
			resultId = R.string.error_20019;
			break;
		case 20020:
			resultId = R.string.error_20020;
			break;
		case 20021:
			resultId = R.string.error_20021;
			break;
		case 20022:
			resultId = R.string.error_20022;
			break;
		case 20023:
			resultId = R.string.error_20023;
			break;
		// 20031 and 20032 sit apart from the run that ends at 20023.
		case 20031:
			resultId = R.string.error_20031;
			break;
		case 20032:
			resultId = R.string.error_20032;
			break;
		// The 201xx and 202xx groups are 20101 to 20105, 20111, and 20201 to 20204.
		case 20101:
			resultId = R.string.error_20101;
			break;
		case 20102:
			resultId = R.string.error_20102;
			break;
		case 20103:
			resultId = R.string.error_20103;
			break;
		case 20104:
			resultId = R.string.error_20104;
			break;
		case 20105:
			resultId = R.string.error_20105;
			break;
		case 20111:
			resultId = R.string.error_20111;
			break;
		case 20201:
			resultId = R.string.error_20201;
			break;
		case 20202:
			resultId = R.string.error_20202;
			break;
		case 20203:
			resultId = R.string.error_20203;
			break;
		case 20204:
			resultId = R.string.error_20204;
			break;
		// Changing the starting value above changes the message for these two codes and for no
		// other.
		case 20301:
		case 21301:
			// keeps the initial error_20301
			break;
		// 20302 to 20307 skip 20304, which returns error_unknown.
		case 20302:
			resultId = R.string.error_20302;
			break;
		case 20303:
			resultId = R.string.error_20303;
			break;
		case 20305:
			resultId = R.string.error_20305;
			break;
		case 20306:
			resultId = R.string.error_20306;
			break;
		case 20307:
			resultId = R.string.error_20307;
			break;
		// 20401 and 20402 come next, then 20501 to 20513 and 20521 to 20524, in order.
		case 20401:
			resultId = R.string.error_20401;
			break;
		case 20402:
			resultId = R.string.error_20402;
			break;
		case 20501:
			resultId = R.string.error_20501;
			break;
		case 20502:
			resultId = R.string.error_20502;
			break;
		case 20503:
			resultId = R.string.error_20503;
			break;
		case 20504:
			resultId = R.string.error_20504;
			break;
		case 20505:
			resultId = R.string.error_20505;
			break;
		case 20506:
			resultId = R.string.error_20506;
			break;
		case 20507:
			resultId = R.string.error_20507;
			break;
		case 20508:
			resultId = R.string.error_20508;
			break;
		case 20509:
			resultId = R.string.error_20509;
			break;
		case 20510:
			resultId = R.string.error_20510;
			break;
		case 20511:
			resultId = R.string.error_20511;
			break;
		case 20512:
			resultId = R.string.error_20512;
			break;
		case 20513:
			resultId = R.string.error_20513;
			break;
		case 20521:
			resultId = R.string.error_20521;
			break;
		case 20522:
			resultId = R.string.error_20522;
			break;
		case 20523:
			resultId = R.string.error_20523;
			break;
		case 20524:
			resultId = R.string.error_20524;
			break;
		// 20704 and 20705 are the only 207xx codes; 20701 to 20703 get error_unknown.
		case 20704:
			resultId = R.string.error_20704;
			break;
		case 20705:
			resultId = R.string.error_20705;
			break;
		// 21302 to 21321 run without a gap. 21322 to 21326 have no case before 21327.
		case 21302:
			resultId = R.string.error_21302;
			break;
		case 21303:
			resultId = R.string.error_21303;
			break;
		case 21304:
			resultId = R.string.error_21304;
			break;
		case 21305:
			resultId = R.string.error_21305;
			break;
		case 21306:
			resultId = R.string.error_21306;
			break;
		case 21307:
			resultId = R.string.error_21307;
			break;
		case 21308:
			resultId = R.string.error_21308;
			break;
		case 21309:
			resultId = R.string.error_21309;
			break;
		case 21310:
			resultId = R.string.error_21310;
			break;
		case 21311:
			resultId = R.string.error_21311;
			break;
		case 21312:
			resultId = R.string.error_21312;
			break;
		case 21313:
			resultId = R.string.error_21313;
			break;
		case 21314:
			resultId = R.string.error_21314;
			break;
		case 21315:
			resultId = R.string.error_21315;
			break;
		case 21316:
			resultId = R.string.error_21316;
			break;
		case 21317:
			resultId = R.string.error_21317;
			break;
		case 21318:
			resultId = R.string.error_21318;
			break;
		case 21319:
			resultId = R.string.error_21319;
			break;
		case 21320:
			resultId = R.string.error_21320;
			break;
		case 21321:
			resultId = R.string.error_21321;
			break;
		case 21327:
			resultId = R.string.error_21327;
			break;
		// The last groups are 21501 to 21504, 21601 to 21603, 21701 to 21703 and the single code
		// 21901.
		case 21501:
			resultId = R.string.error_21501;
			break;
		case 21502:
			resultId = R.string.error_21502;
			break;
		case 21503:
			resultId = R.string.error_21503;
			break;
		case 21504:
			resultId = R.string.error_21504;
			break;
		case 21601:
			resultId = R.string.error_21601;
			break;
		case 21602:
			resultId = R.string.error_21602;
			break;
		case 21603:
			resultId = R.string.error_21603;
			break;
		case 21701:
			resultId = R.string.error_21701;
			break;
		case 21702:
			resultId = R.string.error_21702;
			break;
		case 21703:
			resultId = R.string.error_21703;
			break;
		case 21901:
			resultId = R.string.error_21901;
			break;
		// A code of -1 would land here too, but onError in GoRequestListener shows its own network
		// message for -1 and does not call this method with it.
		default:
			resultId = R.string.error_unknown;
			break;
		}
		// The result is a resource id, not text; the caller reads it with Context.getText.
		return resultId;
	}
}
