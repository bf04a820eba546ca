/*
 * Builds the row data for the app's ListView screens as lists of maps with keys such as "img",
 * "name", "go" and "order", supplies fixed HTML help text, and offers time and random-digit
 * helpers. selectData and getEditData open the database with the stored context, load every token
 * into the static tokens list shared by all instances, close the database, and then turn each
 * token into one row. The other list builders return fixed rows. Most list builders also store
 * their result in the instance field datas, so that field holds whichever list was built last. The
 * time helpers work with a millisecond offset from server time: getDifferentSecond derives it from
 * a server timestamp, and getTime(long), getStrToDate and getServerTimeLongType add it to the
 * device clock.
 */
package com.zaldalia.alan.util;

import android.content.Context;
import android.text.format.Time;
import android.util.Log;

import com.zaldalia.alan.main.R;

import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

//由于应用中多个Activity需要显示注册，选择部分数据，获取导入token后的数据，等等
//所以将数据线程提出来，以降低程式强耦合
//此系统耦合降低，单独为数据处理
public class DataUtils
{
	// 令牌相关的类
	public static List<TokenEntity> tokens = new ArrayList<TokenEntity>(); 
	//声明TokenEntity 类
	TokenEntity t = null;
	// 显示时间格式，
	public static SimpleDateFormat format = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");
	/**
	 * format2 writes Chinese unit characters and is used by getTimeYearMDS and getStrToDate.
	 * format3 is the compact form of a token's stored activation time, which
	 * getTokenDetailListViewData parses. format is used both to parse server timestamps and to
	 * display times.
	 */
	public static SimpleDateFormat format2 = new SimpleDateFormat(
			"yyyy年MM月dd日 HH时mm分ss秒");
	
	
	// 保存和提取的时间格式
	public static SimpleDateFormat format3 = new SimpleDateFormat("yyyyMMddHHmmss");
	// 数据库对象
	public ZaldaliaDB db = new ZaldaliaDB();
	// listview显示数据
	public List<Map<String, Object>> datas;
	//本类要调用数据库，需要上下文
	Context context;
	
	
	/**
	 * This leaves context null, so the instance should only be used for methods that do not open
	 * the database. Only the Context constructor gives selectData and getEditData a context to
	 * pass to db.open.
	 */
	public DataUtils(){}
	
	public DataUtils(Context context){
		this.context = context;
	}
	
	
	
	
	/*
	 * 功能：将查询到的token 数据电子贺填充到list集合，并将数据传给ListView显示
	 * 调用说明：无
	 * 参数：无
	 * 返回值：返回List集合
	 */
	public List<Map<String, Object>> selectData()
	{
		//读取db里的所有token数据
		db.open(context);
		// This replaces the static tokens list, so every DataUtils instance sees the tokens loaded
		// by the latest call.
		tokens = db.selectAllToken();
		db.close();
		// 开始游历令牌集中的每个令牌
		datas = new ArrayList<Map<String, Object>>();
		
		if (tokens == null || tokens.size() == 0);
		else{
			for (int i = 0; i < tokens.size(); i++)
			{
				Map<String, Object> map = new HashMap<String, Object>();
				// The "index" value is 1-based, so the first token gets 1.
				TokenEntity t = tokens.get(i);
	
				map.put("index", i + 1);
				map.put("img", R.drawable.dynamic);
				
				// 令牌名称
				map.put("name", t.getToken_name());
				// A token counts as not activated when either its activity type or its order is
				// null or empty. Its row then shows the notice text and an empty type. Otherwise
				// the type maps "0" to 在线, "1" to 在线复用 and any other value, for example "2", to
				// 手动.
				if (t.getToken_activity_type() == null || t.getToken_activity_type().equals("") 
						|| t.getToken_order() == null || t.getToken_order().equals(""))
				{
					//检测为空此令牌为未激活
					map.put("order", "此令牌没有激活或过期");
					map.put("type", "");
				}
				else
				{
					map.put("order", t.getToken_order());
					if (t.getToken_activity_type().equals("0"))
						map.put("type", "在线");
					else if(t.getToken_activity_type().equals("1"))
						map.put("type", "在线复用");
					else if (!t.getToken_activity_type().equals("0"))
						map.put("type", "手动");
				}
				// Every row carries the same arrow text as its "go" column, matching the fixed
				// rows built by the other methods.
				map.put("go", ">  ");
				
				// 将令牌的信息添加到列表集合
				datas.add(map);
			}
		}
		// With no stored tokens this returns an empty list rather than null.
		return datas;
	}

	/*
	 * 功能：新建一个令牌时获取的listview数据
	 * 调用说明：无
	 * 参数：无
	 * 返回值：返回List集合
	 */
	public List<Map<String, Object>> getAddListViewData()
	{
		// Returns two fixed rows: online activation first, manual activation second. Callers that
		// pick by position rely on this order.
		datas = new ArrayList<Map<String, Object>>();
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("img", R.drawable.online);
		map.put("name", "在线激活");
		map.put("go", ">  ");
		datas.add(map);
		map = new HashMap<String, Object>();
		map.put("img", R.drawable.local);
		map.put("name", "手动激活");
		map.put("go", ">  ");
		datas.add(map);
		return datas;
	}
	
	/*
	 * 功能：获取在线激活 多行文本框 的提示地
	 * 参数：无
	 * 返回值：返回String
	 */
	public static String getOnlineActivityDetail()
	{
		// The text contains HTML tags and br line breaks, so it must be shown through an
		// HTML-aware text setter to render its red markers and line breaks.
		String online_alert = "<font color='red' size='10'>♬</font>请确认手机已经联入互联网，在线激活将与" +
			"动码令中心通讯；" +
					" <br><font color='red' size='10'>♬</font>"+
					" 在线激活 – 动码令中心分配一款全新的令牌到" +
					"该手机<br>" +
					"<font color='red' size='10'>♬</font>" +
					" 在线激活适合用户申请新令牌。<br><br>" +
					"<font color='red' size='10'>♬</font>" +
					" 复用激活 – 根据用户提供的令牌序列号和令牌服务码，动码令中心将重新分配该序列号令牌到该手机。<br>" +
					"<font color='red' size='10'>♬</font>" +
					" 复用激活适合用户曾经使用的手机令牌发生损毁、遗失等，通过该方式可以快速重新获得该序列号令牌。<br>" +
					"<font color='red' size='10'>♬</font>" +
					" 复用激活还可以实现用户多部手机共同使用同一个序列号令牌。<br>" +
					"<font color='red' size='10'>♬</font>" +
					" 更多帮助请查看 “关于”-“帮助”-“在线激活”";
		return online_alert;
	}
	
	/*
	 * 功能：帮助页面的内容 
	 * 调用说明：无
	 * 参数：无
	 * 返回值：返回String
	 */
	public static String getHelpDetail()
	{
		String help_alert = "<font color='red' size='10'>♬</font> 动码令手机令牌是动码令运营中心主力推广的一款免费帐号保护软件，用户使用动码令手机令牌在动码令合作商户上绑定账户后，就可以很好的保护账户安全。 <br><br><font color='red' size='10'>♬</font> 用户可用一个动码令手机令牌绑定所有账户，既方便，又安全；亦可为每个账户都绑定不同的具有特色的动码令手机令牌。<br><br><font color='red' size='10'>♬</font> 每一个动码令手机令牌都拥有完全不同的密钥，并每30秒产生动态密码，动态密码(OTP)已经广泛的应用于金融、保险、商务、教育、娱乐等众多行业，动态密码已经成为保护账户安全的最重要的安全手段之一。<br><br><font color='red' size='10'>♬</font> 动码令手机令牌的“序列号”、“令牌密钥”、“令牌服务码”由动码令运营中心统一管理和分配，用户可以通过两种方式获得令牌数据...";
		return help_alert;
	}


	
	/*
	 * 功能：获取复用激活 多行文本框 的提示地
	 * 参数：无
	 * 返回值：返回String
	 */
	public static String getOnlineMultiplexDetail()
	{
		String reonline_alert = " <font color='red' size='10'>♬</font> 在线复用激活需要提供曾经使用的令牌序列号，以及该令牌对应的服务码；" +
" <br><font color='red' size='10'>♬</font> 在线复用激活将重新分配该序列号的令牌到该手机；"+
"<br><font color='red' size='10'>♬</font> 在线复用激活在保留序列号的前提下，将更新令牌状态、令牌密钥和令牌服务码，如同全新的令牌一样，所以，需要用户立即更新保存最新的令牌服务码。" +
"<br><br><font color='red' size='10'>♬</font> 在线复用激活适用于多部手机使用同一序列号令牌；<br><font color='red' size='10'>♬</font> 在线复用激活适用于令牌损毁、丢失后，用户依然需要使用该序列号令牌；<br><font color='red' size='10'>♬</font> 复用激活还可以实现用户多部手机共同使用同一个序列号令牌。<br>" +
"<font color='red' size='10'>♬</font> 更多帮助请查看 “关于”-“帮助”-“在线复用激活”";
		return reonline_alert;
	}

	
	
	
	/*
	 * 功能：重新激活时获取的listview数据，调用显示
	 * 调用说明：三个参数可选择其中一个
	 * 参数0，代表在线重新激活
	 * 参数1，代表在线复用重新激活
	 * 参数2或其他，代表手动重新激活
	 * 返回值：返回List集合
	 */
	public List<Map<String, Object>> getReOnLineListViewData(int i)
	{
		// Exactly one row is returned. i equal to 0 or 1 picks the two online variants, and every
		// other value falls through to manual; for example, 5 gives 手动重新激活. All three rows use the
		// same online icon.
		datas = new ArrayList<Map<String, Object>>();
		//在线重新激活
		if (i == 0) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("img", R.drawable.online);
			map.put("name", "在线重新激活");
			map.put("go", ">  ");
			datas.add(map);
		}
		//复用重新激活
		else if(i == 1){
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("img", R.drawable.online);
			map.put("name", "在线复用重新激活");
			map.put("go", ">  ");
			datas.add(map);
		}
		//手动重新激活
		else {
			 Map<String, Object> map = new HashMap<String, Object>();
			 map.put("img", R.drawable.online);
			 map.put("name", "手动重新激活");
			 map.put("go", ">  ");
			datas.add(map); 
		}
		return datas;
	}
	
	/*
	 * 功能：获取在线激活listview的数据，在线激活或复用激活
	 * 调用说明：无
	 * 参数：无
	 * 返回值：返回List集合
	 */
	public List<Map<String, Object>> getOnLineListViewData()
	{
		datas = new ArrayList<Map<String, Object>>();
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("img", R.drawable.dynamic);
		map.put("name", "在线激活");
		map.put("go", ">  ");
		datas.add(map);
		map = new HashMap<String, Object>();
		map.put("img", R.drawable.dare);
		map.put("name", "复用激活");
		map.put("go", ">  ");
		datas.add(map);
		return datas;
	}
	
	/*
	 * 功能：令牌详细信息
	 * 调用说明：无
	 * 参数：令牌
	 * 返回值：返回List集合
	 */
	public List<Map<String, Object>> getTokenDetailListViewData(TokenEntity tt)
	{
		// Each row stores its caption under "lable" and its value under "order". The rows are
		// serial number, nickname, activation method and, when present, activation date.
		datas = new ArrayList<Map<String, Object>>();
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("lable", "令牌序列号：");
		map.put("order", tt.getToken_order());
		datas.add(map);
		map = new HashMap<String, Object>();
		map.put("lable", "令牌昵称：");
		map.put("order", tt.getToken_name());
		datas.add(map);
		// 激活方式：在线、在线复用、手动
		map = new HashMap<String, Object>();
		map.put("lable", "激活方式：");
		// 未激活
		if (tt.getToken_activity_type() == null || tt.getToken_activity_type().equals(""))
			map.put("order", "未激活，请及时激活");
		else{
			// This uses the same type codes as selectData: "0" is online, "1" is online reuse, and
			// anything else is manual.
			if (tt.getToken_activity_type().equals("0"))
				map.put("order", "在线激活");
			else if(tt.getToken_activity_type().equals("1"))
				map.put("order", "在线复用激活");
			// 手动激活
			else
				map.put("order", "手动激活");
		}
		datas.add(map);
		// 激活时间
		if(tt.getToken_activity_time() != null && !tt.getToken_activity_time().trim().equals("")){
			map = new HashMap<String, Object>();
			Date da = new Date();
			try {
				da = format3.parse(tt.getToken_activity_time());
				Log.i("test", "时间："+da);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			map.put("lable", "激活日期:");
			map.put("order", format.format(da));
			datas.add(map);
		}
		return datas;
	}
	
	/*
	 * 功能：“更多”里添加帮助功能时获得的listview数据，调用显示
	 * 调用说明：无
	 * 参数：无
	 * 返回值：返回List集合
	 */
	public List<Map<String, Object>> getHelpNewData()
	{
		// This builds a local list and leaves the datas field untouched. The row order is help,
		// check for updates, then help animation.
		List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
		Map<String, Object> map = new HashMap<String, Object>(); // 元素
		//帮助
		map.put("img", R.drawable.help);
		map.put("name", "帮助");
		map.put("go", ">  ");
		data.add(map);
		// 检查更新
		map = new HashMap<String, Object>(); // 元素
		map.put("img", R.drawable.online);
		map.put("name", "检查更新");
		map.put("go", ">  ");
		data.add(map);
		//帮助动画
		map = new HashMap<String, Object>(); // 元素
		map.put("img", R.drawable.help);
		map.put("name", "帮助动画");
		map.put("go", ">  ");
		data.add(map);
		return data;
	}

	/*
	 * 功能：编辑界面的数据
	 * 调用说明：无
	 * 参数：无
	 * 返回值：返回List集合
	 */
	public List<Map<String, Object>> getEditData()
	{
		//读取db里的所有token数据
		db.open(context);
		// Loads the tokens the same way as selectData and builds one edit row per token, in the
		// order the database returned them.
		tokens = db.selectAllToken();
		db.close();
		List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
		for (TokenEntity token : tokens)
		{
			Map<String, Object> map = new HashMap<String, Object>(); // 元素
			map.put("sign", R.drawable.circle_normal);
			map.put("style", R.drawable.modify);
			map.put("name", token.getToken_name());
			map.put("del", "删除");
			data.add(map);
		}
		return data;
	}
	/*
	 * 功能：身份认证，动态密码和挑战应答的数据
	 * 调用说明：无
	 * 参数：无
	 * 返回值：返回List集合
	 */
	public List<Map<String, Object>> getAuthentication()
	{
		datas = new ArrayList<Map<String, Object>>();
		Map<String, Object> map = new HashMap<String, Object>();
		// 显示动态密码界面
		map.put("img", R.drawable.dynamic);
		map.put("name", "动态密码");
		map.put("go", ">  ");
		datas.add(map);
		// 显示挑战应答界面
		map = new HashMap<String, Object>();
		map.put("img", R.drawable.dare);
		map.put("name", "挑战应答");
		map.put("go", ">  ");
		datas.add(map);
		return datas;
	}
	/*
	 * 功能：获取listview集合数据，修改名称和重新激活
	 * 调用说明：无
	 * 参数：无
	 * 返回值：返回List集合
	 */
	public List<Map<String, Object>> getOnlineSetAuthentication()
	{
		datas = new ArrayList<Map<String, Object>>();
		// 修改名称
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("img", R.drawable.modify);
		map.put("name", "修改名称");
		map.put("go", ">  ");
		datas.add(map);
		// 重新激活
		map = new HashMap<String, Object>();
		map.put("img", R.drawable.react);
		map.put("name", "重新激活");
		map.put("go", ">  ");
		datas.add(map);
		return datas;
	}
	/*
	 * 功能：设置界面的数据，只有修改名称
	 * 调用说明：无
	 * 参数：无
	 * 返回值：返回List集合
	 */
	public List<Map<String, Object>> getSetAuthentication()
	{
		datas = new ArrayList<Map<String, Object>>();
		// 修改名称
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("img", R.drawable.modify);
		map.put("name", "修改名称");
		map.put("go", ">  ");
		datas.add(map);
		return datas;
	}

	/*
	 * 功能：生成6位动态密码，自定义算法
	 * 调用说明：无
	 * 参数：无
	 * 返回值：返回String
	 */
	public static String getZaldalia()
	{
		// 生成六位随机数
		Random rand = new SecureRandom();
		// Each digit is drawn independently from 0 to 9 by SecureRandom. Because the digits are
		// appended to a string, leading zeros are kept and the result is always six characters,
		// for example "034912".
		int i1 = rand.nextInt(10);
		int i2 = rand.nextInt(10);
		int i3 = rand.nextInt(10);
		int i4 = rand.nextInt(10);
		int i5 = rand.nextInt(10);
		int i6 = rand.nextInt(10);
		StringBuffer build = new StringBuffer();

		build.append(i1);

		build.append(i2);

		build.append(i3);

		build.append(i4);

		build.append(i5);

		build.append(i6);

		return build.toString();
	}

	/*
	 * 功能：显示帮助页的全部内容，即动画的数据
	 * 调用说明：无
	 * 参数：上下文
	 * 返回值：返回List集合
	 */
	public List<Map<String, Object>> getHelpAllDetail(Context context)
	{
		List<Map<String, Object>> datas = new ArrayList<Map<String, Object>>();
		// 动画总页数为11页
		int j = R.string.help_1;
		for (int i = 1; i <= 11; i++)
		{
			Map<String, Object> map = new HashMap<String, Object>();
			// 定义title取值为 1，3,5,7,9,
			// 定义detail取值为 2,4,6,8,10,
			if (j > R.string.help_22)
				break;
			// Each page uses two consecutive string ids: the title at j and the detail at j+1. The
			// help strings must therefore stay adjacent in resource order. The loop ends after 11
			// pages, or earlier once j passes help_22, the last help string.
			map.put("title", context.getString(j));
			map.put("detail", context.getString(j + 1));
			j = j + 2;
			datas.add(map);
		}
		return datas;
	}

	/*
	 * 功能：系统时间
	 * 调用说明：无
	 * 参数：无
	 * 返回值：返回String
	 */
	public static String getSystemTime()
	{
		// Time.month is zero-based, hence the +1 below. Each field under 10 gets a leading zero,
		// so the output matches the yyyy-MM-dd HH:mm:ss layout of format; for example, month 3
		// becomes "-03" and minute 7 becomes ":07".
		Time time = new Time();
		time.setToNow();
		int year = time.year;
		int month = time.month + 1;
		int day = time.monthDay;
		int hour = time.hour;
		int min = time.minute;
		int second = time.second;
		StringBuffer result = new StringBuffer();
		result.append(year + "");
		if (month < 10)
			result.append("-0" + month);
		else
			result.append("-" + month);
		if (day < 10)
			result.append("-0" + day);
		else
			result.append("-" + day);
		if (hour < 10)
			result.append(" 0" + hour);
		else
			result.append(" " + hour);
		if (min < 10)
			result.append(":0" + min);
		else
			result.append(":" + min);
		if (second < 10)
			result.append(":0" + second);
		else
			result.append(":" + second);

		return result.toString();
	}

	
	/*
	 * 功能：修正的时间，以服务器返回为准，输入参数为时间间隔，返回即时的服务器时间
	 * 调用说明：无
	 * 参数：与服务器的时间差（毫秒）
	 * 返回值：返回String
	 */
	public static String getTime(long milliseconds)
	{
		// The device's current time is shifted by the offset from getDifferentSecond. For example,
		// an offset of 5000 gives a time five seconds ahead of the device clock.
		Date da = new Date();
		Calendar ca = Calendar.getInstance();
		//获取服务器当前时间
     	ca.setTimeInMillis(da.getTime() + milliseconds);
     	
     	return format.format(ca.getTime());
	}

	
	/*
	 * 功能：返回手机获取的系统时间，有一定误差
	 * 调用说明：无
	 * 参数：无
	 * 返回值：返回String
	 */
	public static String getTime()
	{
		// Formats the raw device clock with no server offset applied.
		Date d = new Date();
		return format.format(d);
	}

	
	/*
	 * 功能：返回手机获取的系统时间，有一定误差
	 * 调用说明：无
	 * 参数：无
	 * 返回值：返回String
	 */
	public static String getTimeYearMDS()
	{
		Date d = new Date();
		
		return format2.format(d);
	}
	
	
	
	/*
	 * 功能：返回加上时间差后的时间
	 * 调用说明：无
	 * 参数：与服务器的时间差（毫秒）
	 * 返回值：返回String
	 */
	public static String getStrToDate(long milliseconds)
	{
		// Same shift as getTime(long), but formatted with the Chinese-unit pattern format2.
		Date d = new Date();
		Calendar ca = Calendar.getInstance();
		//获取服务器当前时间
     	ca.setTimeInMillis(d.getTime() + milliseconds);
		
     	String time = format2.format(ca.getTime());
     	
		return time;
	}

	
	/*
	 * 功能：调用系统计算服务器时间和系统时间相差值
	 * 调用说明：无
	 * 参数：服务器返回时间
	 * 返回值：返回long类型的时间间隔
	 */
	public static long getDifferentSecond(String tokenserialtime)
	{
		// 获得系统的时间
		Date d1 = new Date();
		// 获得系统毫秒值
		Calendar c = Calendar.getInstance();
		// l1 is the device time in milliseconds. The returned difference is server time minus
		// device time, so a positive value means the server is ahead. For example, a server
		// 10:00:05 against a device 10:00:00 gives 5000. If the string does not match yyyy-MM-dd
		// HH:mm:ss, l stays 0.
		c.setTime(d1);
		c.setLenient(true);
		long l1 = c.getTimeInMillis();
		// 服务器的时间
		Date token_time = null;
		long l2 = 0;
		// 解析失败时时间差为0
		long l = 0;
		try
		{
			token_time = format.parse(tokenserialtime);
			Log.i("test", "token_time:------" + token_time);
			c.setTime(token_time);
			l2 = c.getTimeInMillis();
			l = l2-l1;
			
		} catch (ParseException e)
		{
			e.printStackTrace();
		}
		
		// 计算时分秒之差，只用于日志
		int hou = d1.getHours() - c.get(Calendar.HOUR);
		int min = d1.getMinutes() - c.get(Calendar.MINUTE);
		int sec = d1.getSeconds() - c.get(Calendar.SECOND);
		int sumsec = hou*60*60+min*60+sec;
		Log.i("test", "秒数：" + sumsec);
		Log.i("test", "时间只差："+l/1000+"long-"+l+"   sys_se:"+l1+" ----"+"token_se:"+l2+"  time:"+token_time);
		return l;
	}

	/*
	 * 功能：获取时间年月日时分秒
	 * 调用说明：无1、Calendar.YEAR 年2、Calendar.MONTH 月3、Calendar.DAY_OF_MONTH 日4、Calendar.HOUR_OF_DAY 时5、Calendar.MINUTE 分
	 * 参数：类型，和时间的字符串，格式yyyy-MM-dd HH:mm:ss
	 * 返回值：返回年月日时分秒指定
	 */
	public static int getTimeYMDHMS(int type,String time)
	{
		// The time must match yyyy-MM-dd HH:mm:ss. Type 0 to 4 selects year, month, day, hour
		// (0–23) or minute, and any other type returns seconds. Month gets +1 because Calendar
		// months start at 0, so a March time with type 1 returns 3.
		Date da = null;
		Calendar ca = Calendar.getInstance();
		try
		{
			da = format.parse(time);
		} catch (ParseException e)
		{
			e.printStackTrace();
		}
		ca.setTime(da);
		switch (type)
		{
		case 0:
			return ca.get(Calendar.YEAR);
		case 1:
			return ca.get(Calendar.MONTH)+1;
		case 2:
			return ca.get(Calendar.DAY_OF_MONTH);
		case 3:
			return ca.get(Calendar.HOUR_OF_DAY);
		case 4:
			return ca.get(Calendar.MINUTE);
		// 秒
		default:
			return ca.get(Calendar.SECOND);
		}
	}

	
	/*
	 * 功能：获取加上时间差后的年月日时分秒
	 * 调用说明：无1、Calendar.YEAR 年2、Calendar.MONTH 月3、Calendar.DAY_OF_MONTH 日4、Calendar.HOUR_OF_DAY 时5、Calendar.MINUTE 分
	 * 参数：类型，和相差的秒数
	 * 返回值：返回年月日时分秒指定
	 */
	public static int getTimeYMDHMSToDiff(int type,int milliseconds)
	{
		// Despite its name, the parameter is a number of seconds; it is multiplied by 1000 before
		// being added to the device clock. The type codes follow getTimeYMDHMS.
		Calendar ca = Calendar.getInstance();
		Date da = new Date();
		//参数为秒数，乘以1000得到毫秒值
    	ca.setTimeInMillis(da.getTime() + milliseconds*1000);
    	
    	switch (type)
		{
		case 0:
			return ca.get(Calendar.YEAR);
		case 1:
			return ca.get(Calendar.MONTH)+1;
		case 2:
			return ca.get(Calendar.DAY_OF_MONTH);
		case 3:
			return ca.get(Calendar.HOUR_OF_DAY);
		case 4:
			return ca.get(Calendar.MINUTE);
		// 秒
		default:
			return ca.get(Calendar.SECOND);
		}
	}

	
	/*
	 * 功能：根据服务器返回的时间间隔，获得此时的服务器时间long类型
	 * 调用说明：无
	 * 参数：差值
	 * 返回值：long类型时间
	 */
	public static long getServerTimeLongType(long milliseconds){
		
        // Returns epoch milliseconds for the device time plus the offset, which is the same
        // instant that getTime(long) formats as text.
        Calendar ca = Calendar.getInstance();
		Date da = new Date();
		//加上相差的毫秒值
    	ca.setTimeInMillis(da.getTime() + milliseconds);
    	
    	Log.i("test", "加上相差时间："+format.format(ca.getTime())+"----"+milliseconds);
		return ca.getTimeInMillis();
	}
	

	
	// 生成密钥
		/**
		 * 密钥由8个随机数组成，每个数为1-9，前面补"0"，共16位字符
		 */
		public static String getKey()
		{
			// nextInt(9) yields 0–8, and the +1 shifts it to 1–9, so no digit is zero. Each digit
			// is written with a leading "0", giving 16 characters; for example, digits 3 and 7
			// start the key as "0307".
			Random r = new SecureRandom();
			// 利用数组的索引值（index）来记录第几个位置为什么值
			int[] res = new int[8];
			for (int i = 0; i < res.length; i++)
			{
				// 随机生成1-9的数据
				int temp = r.nextInt(9);
				res[i] = temp + 1;
			}

			StringBuffer result = new StringBuffer();
			for (int temp : res)
			{
				result.append("0" + temp);
			}
			return result.toString();
		}
}
