/*
 * Translates an integer return code from the token authentication platform into a readable Chinese
 * message through one static lookup. Codes 0 through 112 each have their own text. Any other value
 * comes back as its decimal string, so callers always get a non-null, non-empty result for display
 * or logging.
 */
package com.zaldalia.alan.util;

/*平台返回码转义*/
public class ConverEngineCode {
	/**
	 * Each case assigns its message and breaks, so exactly one text is chosen and returned at the
	 * end. Without a break, the following case would overwrite the value.
	 */
	public static String converEngineCode(int engineCode){
		// The empty start value is never returned, because the default branch covers every code
		// not listed.
		String reStr = "";
		switch (engineCode) {
		// Codes 0 and 1 report success: a completed transaction and a token's first successful
		// use.
		case 0:
			reStr = "交易成功";
			break;
		case 1:
			reStr = "第一次使用令牌成功";
			break;
		// Codes 2 through 22 cover input and token state: bad parameters, tokencode length or time
		// window, unassigned or disabled tokens, PIN problems, replays, and the Next,
		// resynchronization and First modes.
		case 2:
			reStr = "参数错误，参数可能为空指针";
			break;
		case 3:
			reStr = "严重错误！PDATA内部数据有问题，如签名等";
			break;
		case 4:
			reStr = "Tokencode的长度错误";
			break;
		case 5:
			reStr = "passcode时间错误，不在生命期限内";
			break;
		case 6:
			reStr = "令牌还没有分配";
			break;
		case 7:
			reStr = "令牌处于禁用状态";
			break;
		case 8:
			reStr = "令牌被永久禁用，可能是时间偏移超过12小时";
			break;
		case 9:
			reStr = "没有输入pin码";
			break;
		case 10:
			reStr = "输入的PIN长度错误";
			break;
		case 11:
			reStr = "输入错误的PIN";
			break;
		case 12:
			reStr = "PIN错误次数到达极限";
			break;
		case 13:
			reStr = "在任何窗口内找不到tokencode，可能需要再同步";
			break;
		case 14:
			reStr = "这是重放";
			break;
		case 15:
			reStr = "重放到一定的次数则禁用";
			break;
		case 16:
			reStr = "进入Next的模式";
			break;
		case 17:
			reStr = "输入tokencode的错误次数到达极限，以后进入NEXT模式";
			break;
		case 18:
			reStr = "在Next模式下输入错了tokencode";
			break;
		case 19:
			reStr = "在Next模式下输入错误次数到达极限，被禁用";
			break;
		case 20:
			reStr = "重新同步模式下，第一次匹配tokencode已经找到";
			break;
		case 21:
			reStr = "在First模式下，多次输入失败，则禁用";
			break;
		case 22:
			reStr = "在Next2下输入错误的tokencode";
			break;
		// Codes 23 through 27 report errors opening, reading or checking BIN and other files.
		case 23:
			reStr = "文件无法打开";
			break;
		case 24:
			reStr = "读取BIN文件，没有足够的内存空间";
			break;
		case 25:
			reStr = "BIN的文件内容错误，严重错误";
			break;
		case 26:
			reStr = "BIN文件签名错误，严重错误";
			break;
		case 27:
			reStr = "文件名称错误";
			break;
		// Codes 28 through 50 cover key pairs, root and user certificates, seeds, PKCS#10
		// requests, digital envelopes and signatures.
		case 28:
			reStr = "密钥对创建失败";
			break;
		case 29:
			reStr = "根证书创建失败";
			break;
		case 30:
			reStr = "创建种子失败";
			break;
		case 31:
			reStr = "读取公钥失败";
			break;
		case 32:
			reStr = "公钥加密失败";
			break;
		case 33:
			reStr = "读根种子文件失败";
			break;
		case 34:
			reStr = "读根私钥失败";
			break;
		case 35:
			reStr = "根私钥解密失败";
			break;
		case 36:
			reStr = "读取PKCS#10文件错误";
			break;
		case 37:
			reStr = "错误的令牌应用类型";
			break;
		case 38:
			reStr = "读取根证书失败";
			break;
		case 39:
			reStr = "解析根证书失败";
			break;
		case 40:
			reStr = "解析PKCS#10失败";
			break;
		case 41:
			reStr = "创建用户证书失败";
			break;
		case 42:
			reStr = "验证签名错误，严重错误";
			break;
		case 43:
			reStr = "解密数字信封错误，严重错误";
			break;
		case 44:
			reStr = "读取用户证书失败";
			break;
		case 45:
			reStr = "解析用户证书失败";
			break;
		case 46:
			reStr = "制作数字信封失败";
			break;
		case 47:
			reStr = "制作数字签名失败";
			break;
		case 48:
			reStr = "读取种子文件失败";
			break;
		case 49:
			reStr = "创建PKCS#10失败";
			break;
		case 50:
			reStr = "错误的种子文件类型";
			break;
		// Codes 51 through 58 cover challenge, SMS and emergency-password checks.
		case 51:
			reStr = "挑战认证验证失败";
			break;
		case 52:
			reStr = "错误的令牌类型";
			break;
		case 53:
			reStr = "指定的序列号已经分配，且已经使用";
			break;
		case 54:
			reStr = "(服务码)紧急密码错误";
			break;
		case 55:
			reStr = "短消息认证，错误的动态口令";
			break;
		case 56:
			reStr = "口令正确，但已经超时";
			break;
		case 57:
			reStr = "获取紧急密码失败";
			break;
		case 58:
			reStr = "CryptoAPI在公钥加密时偶尔会丢失1字节";
			break;
		// Codes 59 through 66 report licensing and eKey device problems, with MS-CHAP v2 failures
		// at 63 and 64.
		case 59:
			reStr = "授权，版权控制时设备序列号错误";
			break;
		case 60:
			reStr = "授权，授权文件设定的有效期结束";
			break;
		case 61:
			reStr = "授权，eKey内部的版权信息错误，严重";
			break;
		case 62:
			reStr = "授权，usb读eKey错误，设备原因，严重";
			break;
		case 63:
			reStr = "ms chap v2 认证，客户端提交nt_response错误";
			break;
		case 64:
			reStr = "ms chap v2 修改口令，口令存在异常";
			break;
		case 65:
			reStr = "授权，eKey序列号不匹配";
			break;
		case 66:
			reStr = "ekey内部文件不存在";
			break;
		// Codes 67 through 79 mostly concern scratch-card tokens, plus forced sync, base64,
		// service-code and serial-number changes.
		case 67:
			reStr = "强制同步的类型错误，应该是只能是事件型";
			break;
		case 68:
			reStr = "不是刮刮卡令牌类型，不能生成卡片";
			break;
		case 69:
			reStr = "种子生成卡片口令的数量大于最大配置";
			break;
		case 70:
			reStr = "最后一个覆盖区不用于认证，而是用于换卡";
			break;
		case 71:
			reStr = "当前的覆盖区还没有用于认证";
			break;
		case 72:
			reStr = "刮刮卡认证必须先获得主机字符";
			break;
		case 73:
			reStr = "主机字符错误";
			break;
		case 74:
			reStr = "覆盖区域的动态口令错误";
			break;
		case 75:
			reStr = "多次认证错误，导致令牌被禁用";
			break;
		case 76:
			reStr = "刮刮卡更换码错误，即最后一个刮刮卡码错误";
			break;
		case 77:
			reStr = "base64编解码错误";
			break;
		case 78:
			reStr = "更改服务码失败";
			break;
		case 79:
			reStr = "修改序列号时，序列号输入错误";
			break;
		// Codes 80 through 103 cover the PCI encryption card, SM3 hashing, seed XOR, the lengths
		// of activation, check and unlock codes, and limits on generating dynamic passwords.
		case 80:
			reStr = "打开PCI SJK0817E加密卡失败";
			break;
		case 81:
			reStr = "创建会话失败，可能PCI中断，也可能达到最大会话数";
			break;
		case 82:
			reStr = "SM3算法内部错误";
			break;
		case 83:
			reStr = "该系统不支持该算法，目前SM3仅用于windows";
			break;
		case 84:
			reStr = "客户端强制同步服务端计数器时，计数器小于服务器已经使用的";
			break;
		case 85:
			reStr = "加载sheca的开发接口失败";
			break;
		case 86:
			reStr = "驱动sheca的usb-eKey操作异常";
			break;
		case 87:
			reStr = "加密卡运算操作失败";
			break;
		case 88:
			reStr = "进行种子异或的数据交验失败";
			break;
		case 89:
			reStr = "的种子数据已经异或得到了新的种子数据";
			break;
		case 90:
			reStr = "种子长度错误，可能是种子有问题";
			break;
		case 91:
			reStr = "激活码长度错误，6数字，运算长度为8，补0x00,0x00";
			break;
		case 92:
			reStr = "校验码长度错误，6数字";
			break;
		case 93:
			reStr = "激活校验码错误，12数字";
			break;
		case 94:
			reStr = "运算的时间，大头自序，长度错误";
			break;
		case 95:
			reStr = "挑战的字符串长度错误，必须小于64";
			break;
		case 96:
			reStr = "令牌解锁码的字符串长度错误，8数字";
			break;
		case 97:
			reStr = "获取动态口令，时间型，超过了24小时";
			break;
		case 98:
			reStr = "获取动态口令，事件型，超过了1000个";
			break;
		case 99:
			reStr = "SM3送入的BUffer过大";
			break;
		case 100:
			reStr = "加密卡内创建文件失败";
			break;
		case 101:
			reStr = "加密卡内写文件失败";
			break;
		case 102:
			reStr = "加密卡内读取文件失败";
			break;
		case 103:
			reStr = "密钥文件内容错误，严重";
			break;
		// Codes 104 through 112 report a missing seed serial, merchant lookup and binding, no free
		// token, a wrong service code, the billing time window and window-size failures.
		case 104:
			reStr = "种子序列号不存在";
			break;
		case 105:
			reStr = "商户不存在";
			break;
		case 106:
			reStr = "商户被禁用，拒绝服务";
			break;
		case 107:
			reStr = "商户已经绑定";
			break;
		case 108:
			reStr = "商户未绑定";
			break;
		case 109:
			reStr = "无空闲令牌分配";
			break;
		case 110:
			reStr = "服务码不正确";
			break;
		case 111:
			reStr = "当前时间不在计费策略受限时间范围之中，拒绝认证服务！";
			break;
		case 112:
			reStr = "设置窗口大小失败！";
			break;
		// Codes outside 0 to 112, negative ones included, become their plain number: 113 yields
		// "113" and -1 yields "-1".
		default:
			reStr = String.valueOf(engineCode);
			break;
		}
		return reStr;
	}
}
