/*
 * Holds process-wide state in public static fields, plus static helpers around that state. The
 * fields cover login mode and user, charger connection flags, firmware version strings, timing
 * constants, the current charger and a user list. Most helpers read and write one private
 * SharedPreferences file. Per-account lists are kept as semicolon-wrapped strings such as
 * ";alice;bob;", and per-device credentials as concatenated "device-account-password;" records.
 * Each write uses commit(), so it blocks and its boolean result is returned. Firmware helpers scan
 * the app's internal firmware folder to fill the FW_FILE_* fields, the version getters reformat
 * the four *_VER strings, and the rest query location, network and Bluetooth services or pin the
 * font scale.
 */
package com.cynorix.bmw_evcharger.tool;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.cynorix.bmw_evcharger.model.ChargeInfo;
import com.cynorix.bmw_evcharger.model.UserListview_Item;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SETTING {
	
	/*** constants ***/
	public static final int NUM_SCAN_DURATIONS_KEPT = 5;
	public static final long EXCESSIVE_SCANNING_PERIOD_MS = 30000;  // 30 seconds
	

	public static String APP_VER = "1.1";
	
	/**
	 * These arrays hold two entries each in the same order, so one index lines up across them.
	 * iGetCurrentLanguage returns 0 when nothing is saved, which selects the first entry of each.
	 */
	public static String[] LANGUAGE_ARRAY = {"btn_en", "btn_cn"};
	public static String[] LANGUAGE_ARRAY_DISPLAY = {"English/英文", "简中/Simplified"};
	public static String[] LANGUAGE_ARRAY_LOCALE = {"en", "zh"};
	
	
	/*** Typeface ***/
	public static String[] LANGUAGE_TYPEFACE_BOLD = {"bmwtypewebbo_all", "bmwglobal_pro_bold"};
	public static String[] LANGUAGE_TYPEFACE_LIGHT = {"bmwtypewebli_all", "bmwglobal_pro_light"};
	/**
	 * Both typefaces start null and nothing in this class assigns them, so outside code has to set
	 * them before they are used.
	 */
	public static Typeface TYPE_FACE_BOLD;
	public static Typeface TYPE_FACE_LIGHT;
	
	/*** color ***/
	public static int COLOR_FINAL_BMW_BLUE;
	
	/*** others ***/
	public static boolean FIRST_LOGIN = true;
	                                          
	/**
	 * Connection-progress flags start false; no method in this class reads or changes them, and
	 * being plain statics they keep their values for the whole process.
	 */
	public static boolean ALREADY_SET_MTU = false;
	public static boolean ALREADY_DISCOVER_SERVICE = false;
	public static boolean ENABLE_KEEP_ME_SIGNED_IN = false;
	
	/**
	 * Click flags all start false and no method in this class reads them.
	 */
	public static boolean CLICK_SETTINGS_DIAGNOSTIC = false;
	public static boolean CLICK_SETTINGS_FIRMWARE = false;
	public static boolean CLICK_SETTINGS_LANGUAGE = false;
	public static boolean CLICK_SETTINGS_CHARGING_DATA = false;
	public static boolean CLICK_SETTINGS_ABOUT = false;
	public static boolean CLICK_SETTINGS_PRIVACY = false;
	public static boolean CLICK_AGREE_ABOUT = false;
	public static boolean CLICK_AGREE_PRIVACY = false;
	public static boolean CLICK_LIST_CHARGER = false;
	
	public static boolean CLICK_STATE_MENU = false;
	public static boolean CLICK_MENU = false;
	
	public static String MODE_USER = "USER";
	public static String MODE_MANAGER = "MANAGER";
	public static String MODE_USING = "using";
	
	/**
	 * LOGIN_MODE starts as MODE_USER. USER_LOGIN_STRING and USER_USE are the pair compared by
	 * bIsSameUser, where an empty USER_USE counts as no user in use.
	 */
	public static String LOGIN_MODE = MODE_USER;
	public static String USER_LOGIN = "";
	public static String USER_LOGIN_STRING = "";
	public static String USER_LOGIN_PASSWORD_STRING = "";
	public static String USER_USE = "";
	
	public static String DEVICE_NAME = "";
	public static String CONN_FAILED_DEVICE = "";
	
	public static boolean FW_SUCCESS_CHECK_FW = true;
	public static boolean FW_SHOULD_DOWNLOAD_MCU = false;
	public static boolean FW_SHOULD_DOWNLOAD_BLE = false;
	/**
	 * ERROR_CODE_FW is -1 until assigned elsewhere, FW_SUCCESS_CHECK_FW starts true, and both
	 * download flags start false.
	 */
	public static int ERROR_CODE_FW = -1;
	public static String FW_AZURE_LATEST_BLE_FILE_VERSION = "";
	public static String FW_AZURE_LATEST_BLE_FILE = "";

	public static String FW_AZURE_LATEST_MCU_FILE_VERSION = "";
	public static String FW_AZURE_LATEST_MCU_FILE = "";
	
	
	/**
	 * Charge states are plain ints compared against ChargeInfo.getState(), with values -1 and 1
	 * through 8 and 0 unused; bShowMenu tests only the value 1.
	 */
	public static int CHARGE_STATE_UNKNOW = -1;
	public static int CHARGE_STATE_CHARGING = 1;
	public static int CHARGE_STATE_PREPARING = 2;
	public static int CHARGE_STATE_AVAILABLE = 3;
	public static int CHARGE_STATE_FAULT = 4;
	public static int CHARGE_STATE_FINISH = 5;
	public static int CHARGE_STATE_PREPARING2 = 6;
	public static int CHARGE_STATE_CHARGING_ANIMATE = 7;
	public static int CHARGE_STATE_AVAILABLE_ANIMATE = 8;
	
	public static String BT_PREFIX = "JGW";
	/**
	 * The MTU value 185 is held as a boxed Integer; the ALREADY_SET_MTU flag above is separate and
	 * nothing here updates it.
	 */
	public static Integer BLUETOOTH_MTU = 185;                
	public static String CUR_CONNECT_ADDRESS = "";               

	/**
	 * The time values are written as seconds times 1000, in the same style as the millisecond
	 * constant above: 1 s, 10 s and 5 s. The two SCAN_* values below them are counts, not times.
	 */
	public static int BLUETOOTH_TIMEOUT = 1000;
	public static int CHARGER_STATUS = 1 * 1000;
	public static int CONNECTED_TIME_OUT = 10 * 1000;                                           
	public static int SCAN_PERIOD = 1 * 1000;
	public static int CONNECT_PERIOD = 5 * 1000;   
	public static int SCAN_BT_LIMIT_SAME_TIME = 3;
	public static int SCAN_MAX_RETRY_LIMIT = 2;

	/* Diganostic and firmware */
	public static String FTP_SERVER = "203.0.113.10";
	public static int FTP_PORT = 21;
	public static String FTP_USER = "ftp_account";
	public static String FTP_PASSWORD = "";
	public static String FTP_DIAGNOSTIC_PATH = "diagnostic/";
	public static String FTP_FIRMWARE_PATH = "firmware/";
	
	public static String AZURE_SAS_URI = "https://blobstore.example/bmw-cbcd-container?st=2019-03-06T03%3A43%3A29Z&se=2020-12-31T03%3A43%3A00Z&sp=rwl&sv=2018-03-28&sr=c&sig=SAS_SIGNATURE_PLACEHOLDER";                                                                                   
	public static String AZURE_CONECTION_STRING = "DefaultEndpointsProtocol=https;AccountName=ACCOUNT_NAME_PLACEHOLDER;AccountKey=ACCOUNT_KEY_PLACEHOLDER";  
	
	/**
	 * The four *_VER strings feed the version getters, which accept exactly four characters. The
	 * FW_FILE_* names and versions are filled by vGetLocalVersion.
	 */
	public static String FW_BLE_VER = "";
	public static String FW_FILE_BLE = "";
	public static String FW_FILE_BLE_VER = "";
	public static String FW_MCU_VER = "";
	public static String FW_FILE_MCU = "";
	public static String FW_FILE_MCU_VER = "";

	/*--------------------------------------------------*/
	public static ChargeInfo CUR_CHARGER_INFO;
	/**
	 * Created once when the class loads; the field is not final, so it can also be replaced as a
	 * whole.
	 */
	public static List<UserListview_Item> USER_LIST = new ArrayList<UserListview_Item>();

	
	/**
	 * check login user is same or not
	 * 
	 * @return true: same user, or no user in use
	 *         false: different user
	 */
	public static boolean bIsSameUser()
	{                                                                                                 
		Log.d("Dana", "SETTING.java, is same user? " + (USER_USE.length()>0?(USER_LOGIN_STRING.equals(USER_USE)):true) + ", USER_LOGIN:" + USER_LOGIN_STRING + ", USER_USE: " + USER_USE);
		// An empty USER_USE returns true before any comparison. Otherwise the result is a
		// case-sensitive equals, e.g. "amy" against "Amy" gives false.
		return USER_USE.length()>0?(USER_LOGIN_STRING.equals(USER_USE)):true;
	}
	
	/**
	 * Adds the account to the semicolon-wrapped list under the keep-me-sign-in key and returns the
	 * commit result. If the whole entry ";account;" is already stored, it returns true without
	 * writing.
	 */
	public static boolean bAddKeepMeSignIn(Context context, String account)
	{                                                                                                 
		SharedPreferences settings = context.getSharedPreferences("com.cynorix.bmw_evcharger", Context.MODE_PRIVATE);
		String keep_me_sign_in = settings.getString("com.cynorix.bmw_evcharger.keep.me.sign.in", "");
		
		// Matching the wrapped form finds whole entries only, so "al" does not match ";alice;".
		if(keep_me_sign_in.contains(";" + account + ";"))
		{
			return true;
		}
		
		// Empty storage does not end with ";", so the first add writes ";alice;". A later add of
		// bob then appends "bob;", giving ";alice;bob;" with one separator between entries.
		if(keep_me_sign_in.endsWith(";"))
		{
			keep_me_sign_in += account + ";";
		}
		else
		{
			keep_me_sign_in += ";" + account + ";";
		}
		Log.d("Dana", "Setting,java, try to add " + account + " into keep_me_sign_in: " + keep_me_sign_in);
		
		return settings.edit().putString("com.cynorix.bmw_evcharger.keep.me.sign.in", keep_me_sign_in).commit();
	}
	
	/**
	 * Removes the first ";account;" entry and returns the commit result, or returns true without
	 * writing when the entry is absent.
	 */
	public static boolean bClearKeepMeSignIn(Context context, String account)
	{
		SharedPreferences settings = context.getSharedPreferences("com.cynorix.bmw_evcharger", Context.MODE_PRIVATE);
		String keep_me_sign_in = settings.getString("com.cynorix.bmw_evcharger.keep.me.sign.in", "");
		
		if(keep_me_sign_in.contains(";" + account + ";"))
		{
			int index_start = keep_me_sign_in.indexOf(";" + account + ";");
			// Searching from index_start + 1 skips the leading separator and lands on the
			// semicolon that closes the account, provided the account holds no ";".
			int index_end = keep_me_sign_in.indexOf(";", index_start + 1);
		
			String string_before = keep_me_sign_in.substring(0, index_start);
			// keep the separator so the following entry still reads ";account;"
			String string_after = keep_me_sign_in.substring(index_end);
			Log.d("Dana", "Setting,java, string_before: " + string_before);
			Log.d("Dana", "Setting,java, string_after: " + string_after);
			// With ";alice;bob;", removing alice gives start 0, end 6, before "" and after
			// ";bob;", so the result is ";bob;". Removing bob instead gives before ";alice" and
			// after ";", so the result is ";alice;".
			keep_me_sign_in = string_before + string_after;
			Log.d("Dana", "Setting,java, save new keep_me_sign_in (remove): " + keep_me_sign_in);
			
			return settings.edit().putString("com.cynorix.bmw_evcharger.keep.me.sign.in", keep_me_sign_in).commit();
		}
		
		return true;
	}
	
	/**
	 * True only when the whole wrapped entry is stored; this method never writes.
	 */
	public static boolean bIsKeepMeSignIn(Context context, String account)
	{
		SharedPreferences settings = context.getSharedPreferences("com.cynorix.bmw_evcharger", Context.MODE_PRIVATE);
		String keep_me_sign_in = settings.getString("com.cynorix.bmw_evcharger.keep.me.sign.in", "");
		
		if(keep_me_sign_in.contains(";" + account + ";"))
		{
			Log.d("Dana", "Setting,java, check " + account + " saved keep-me-signed-in, cur keep-me-signed-in list: " + keep_me_sign_in);
			return true;
		}
		
		return false;
	}
	
	/**
	 * Uses the same append rule as bAddKeepMeSignIn on the login-history key, but without a
	 * presence check. Adding an account twice stores it twice, and each bClearLoginHistory call
	 * removes one copy.
	 */
	public static boolean bAddLoginHistory(Context context, String account)
	{
		SharedPreferences settings = context.getSharedPreferences("com.cynorix.bmw_evcharger", Context.MODE_PRIVATE);
		String keep_signed_in_account = settings.getString("com.cynorix.bmw_evcharger.login.account.history", "");

		if(keep_signed_in_account.endsWith(";"))
		{
			keep_signed_in_account += account + ";";
		}
		else
		{
			keep_signed_in_account += ";" + account + ";";
		}
		Log.d("Dana", "Setting,java, try to add " + account + " into login history: " + keep_signed_in_account);
		
		return settings.edit().putString("com.cynorix.bmw_evcharger.login.account.history", keep_signed_in_account).commit();
	}
	
	/**
	 * Removes the first ";account;" from the login history using the same index steps as
	 * bClearKeepMeSignIn, and returns true without writing when the entry is absent.
	 */
	public static boolean bClearLoginHistory(Context context, String account)
	{
		SharedPreferences settings = context.getSharedPreferences("com.cynorix.bmw_evcharger", Context.MODE_PRIVATE);
		String keep_signed_in_account = settings.getString("com.cynorix.bmw_evcharger.login.account.history", "");
		
		if(keep_signed_in_account.contains(";" + account + ";"))
		{
			int index_start = keep_signed_in_account.indexOf(";" + account + ";");
			int index_end = keep_signed_in_account.indexOf(";", index_start + 1);
		
			String string_before = keep_signed_in_account.substring(0, index_start);
			// keep the separator so the following entry still reads ";account;"
			String string_after = keep_signed_in_account.substring(index_end);
			Log.d("Dana", "Setting,java, string_before: " + string_before);
			Log.d("Dana", "Setting,java, string_after: " + string_after);
			keep_signed_in_account = string_before + string_after;
			Log.d("Dana", "Setting,java, save new account&password (remove): " + keep_signed_in_account);
			
			return settings.edit().putString("com.cynorix.bmw_evcharger.login.account.history", keep_signed_in_account).commit();
		}
		
		return true;
	}
	
	/**
	 * True when the account appears as a whole entry in the login history; this method is
	 * read-only.
	 */
	public static boolean bIsInLoginHistory(Context context, String account)
	{
		SharedPreferences settings = context.getSharedPreferences("com.cynorix.bmw_evcharger", Context.MODE_PRIVATE);
		String keep_signed_in_account = settings.getString("com.cynorix.bmw_evcharger.login.account.history", "");
		
		if(keep_signed_in_account.contains(";" + account + ";"))
		{
			Log.d("Dana", "Setting,java, check " + account + " is old login, cur account list: " + keep_signed_in_account);
			return true;
		}
		
		return false;
	}
	
	/**
	 * Appends to the sign-in history with the same rule as bAddLoginHistory, also without a
	 * duplicate check.
	 */
	public static boolean bAddSigninHistory(Context context, String account)
	{
		SharedPreferences settings = context.getSharedPreferences("com.cynorix.bmw_evcharger", Context.MODE_PRIVATE);
		String keep_signed_in_account = settings.getString("com.cynorix.bmw_evcharger.signin.history", "");
		
		if(keep_signed_in_account.endsWith(";"))
		{
			keep_signed_in_account += account + ";";
		}
		else
		{
			keep_signed_in_account += ";" + account + ";";
		}
		Log.d("Dana", "Setting,java, try to add " + account + " into signin history: " + keep_signed_in_account);
		
		return settings.edit().putString("com.cynorix.bmw_evcharger.signin.history", keep_signed_in_account).commit();
	}
	
	/**
	 * Same removal steps as bClearLoginHistory, applied to the sign-in history key.
	 */
	public static boolean bClearSigninHistory(Context context, String account)
	{
		SharedPreferences settings = context.getSharedPreferences("com.cynorix.bmw_evcharger", Context.MODE_PRIVATE);
		String keep_signed_in_account = settings.getString("com.cynorix.bmw_evcharger.signin.history", "");
		
		if(keep_signed_in_account.contains(";" + account + ";"))
		{
			int index_start = keep_signed_in_account.indexOf(";" + account + ";");
			int index_end = keep_signed_in_account.indexOf(";", index_start + 1);
		
			String string_before = keep_signed_in_account.substring(0, index_start);
			// keep the separator so the following entry still reads ";account;"
			String string_after = keep_signed_in_account.substring(index_end);
			Log.d("Dana", "Setting,java, string_before: " + string_before);
			Log.d("Dana", "Setting,java, string_after: " + string_after);
			keep_signed_in_account = string_before + string_after;
			Log.d("Dana", "Setting,java, save new signin history (remove): " + keep_signed_in_account);
			
			return settings.edit().putString("com.cynorix.bmw_evcharger.signin.history", keep_signed_in_account).commit();
		}
		
		return true;
	}
	
	/**
	 * Read-only whole-entry check on the sign-in history; both outcomes are logged.
	 */
	public static boolean bIsSignInBefore(Context context, String account)
	{
		SharedPreferences settings = context.getSharedPreferences("com.cynorix.bmw_evcharger", Context.MODE_PRIVATE);
		String keep_signed_in_account = settings.getString("com.cynorix.bmw_evcharger.signin.history", "");
		
		if(keep_signed_in_account.contains(";" + account + ";"))
		{
			Log.d("Dana", "Setting,java, check " + account + " had signin before: " + keep_signed_in_account);
			return true;
		}
		
		Log.d("Dana", "Setting,java, check " + account + " didn't signin before: " + keep_signed_in_account);
		return false;
	}     
	
	/**
	 * Returns false only while a current charger is set and its state equals CHARGE_STATE_CHARGING
	 * (1). A null charger or any other state, including 7, returns true.
	 */
	public static boolean bShowMenu()
	{
		if(CUR_CHARGER_INFO == null || CUR_CHARGER_INFO.getState() != SETTING.CHARGE_STATE_CHARGING)
		{
			return true;
		}
		
		return false;
	}

	/**
	 * Needs exactly four characters and otherwise returns "". The first two characters are kept as
	 * text, and the last two are passed to CRC16.hexStringToByteArray.
	 */
	public static String getFwBleVer()
	{
		if(FW_BLE_VER.length() == 4)
		{
			byte[] result = new byte[2];
			// The first converted byte goes into result[1] while result[0] stays 0.
			// CRC16.bytesToShort of that pair is printed in decimal after the kept two-character
			// prefix.
			System.arraycopy(CRC16.hexStringToByteArray(FW_BLE_VER.substring(2, 4)), 0, result, 1, 1);
			return FW_BLE_VER.substring(0, 2) + String.format("%d", CRC16.bytesToShort(result));
		}
		return "";                                                    
	}

	/**
	 * Same conversion as getFwBleVer, applied to FW_FILE_BLE_VER.
	 */
	public static String getFileBleVer()
	{
		if(FW_FILE_BLE_VER.length() == 4)
		{
			byte[] result = new byte[2];
			System.arraycopy(CRC16.hexStringToByteArray(FW_FILE_BLE_VER.substring(2, 4)), 0, result, 1, 1);
			return FW_FILE_BLE_VER.substring(0, 2) + String.format("%d", CRC16.bytesToShort(result));
		}
		return "";                                                    
	}

	/**
	 * Same conversion as getFwBleVer, applied to FW_MCU_VER.
	 */
	public static String getFwMcuVer()
	{
		if(FW_MCU_VER.length() == 4)
		{
			byte[] result = new byte[2];
			System.arraycopy(CRC16.hexStringToByteArray(FW_MCU_VER.substring(2, 4)), 0, result, 1, 1);
			return FW_MCU_VER.substring(0, 2) + String.format("%d", CRC16.bytesToShort(result));
		}
		return "";                                                    
	}

	/**
	 * Same conversion as getFwBleVer, applied to FW_FILE_MCU_VER.
	 */
	public static String getFileMcuVer()
	{
		if(FW_FILE_MCU_VER.length() == 4)
		{
			byte[] result = new byte[2];
			System.arraycopy(CRC16.hexStringToByteArray(FW_FILE_MCU_VER.substring(2, 4)), 0, result, 1, 1);
			return FW_FILE_MCU_VER.substring(0, 2) + String.format("%d", CRC16.bytesToShort(result));
		}
		return "";                                                    
	}
	
	/**
	 * Finds the highest-versioned "MCU_" and "BLE_" .bin files in the app's internal firmware
	 * folder and records each name and version in the FW_FILE_* fields. Every other .bin file with
	 * those prefixes is then deleted.
	 */
	public static void vGetLocalVersion(Context context)
	{
		String internal_path = context.getFilesDir().getAbsolutePath() + File.separator + "firmware";
		File folder = new File(internal_path);

		if(!folder.exists())
		{
			// The mkdirs result is ignored; the exists check below decides whether scanning
			// happens at all.
			folder.mkdirs();
		}

		if(folder.exists())
		{
			File[] files = folder.listFiles();
			
			// The versions are cleared before scanning, but FW_FILE_MCU and FW_FILE_BLE are
			// overwritten only when a matching file is found. When none is found, they keep
			// whatever name they held before.
			FW_FILE_MCU_VER = "";
			FW_FILE_BLE_VER = "";

			// older firmware files, deleted once the newest one is known
			List<File> remove_files = new ArrayList<File>();
			
			File check_file_for_mcu_file = null;
			File check_file_for_ble_file = null;


			for (File file : files)
			{
				String file_name = file.getName();
				
				// Requiring ".bin" at index 9 or later keeps substring(5, 9) inside the name.
				// Files with other prefixes or extensions are neither chosen nor deleted.
				if(file_name.endsWith(".bin") && file_name.indexOf(".bin") >= 9)
				{
					if(file_name.startsWith("MCU_"))
					{
						// The character right after the four-character prefix is skipped and the
						// next four are taken, e.g. "MCU_x0102.bin" yields "0102".
						String mcu_ver = file_name.substring(5, 9);                         
						// Versions compare character by character as strings, which orders
						// same-width, same-case hex correctly, e.g. "0900" < "0A00". An equal
						// version does not count as newer, so the later file of a tie is deleted.
						if(FW_FILE_MCU_VER.length() == 0 || FW_FILE_MCU_VER.compareTo(mcu_ver) < 0)
						{
							FW_FILE_MCU = file_name;
							FW_FILE_MCU_VER = mcu_ver;
							
							// The previously kept file is superseded by this newer one, so it
							// joins the delete list.
							if(check_file_for_mcu_file != null)
							{
								remove_files.add(check_file_for_mcu_file);
							}
							
							check_file_for_mcu_file = file;
						}
						else
						{
							// This file is not newer than the kept version, so it is marked for
							// deletion.
							remove_files.add(file);
						}
					}
					else if(file_name.startsWith("BLE_"))
					{
						// Takes the same four characters after the "BLE_" prefix plus one skipped
						// character, as in the MCU branch.
						String ble_ver = file_name.substring(5, 9) ;          // "AABB"
						if(FW_FILE_BLE_VER.length() == 0 || FW_FILE_BLE_VER.compareTo(ble_ver) < 0)
						{
							FW_FILE_BLE = file_name;
							FW_FILE_BLE_VER = ble_ver;
							
							if(check_file_for_ble_file != null)
							{
								remove_files.add(check_file_for_ble_file);
							}
							
							check_file_for_ble_file = file;
						}
						else
						{
							remove_files.add(file);
						}
					}				
				}
			}
			
			// Deleting waits until the scan ends, so the final newest file of each kind is known;
			// the result of delete() is ignored.
			for(File file: remove_files)
			{
				file.delete();
			}
		}
	}

	
	
	/**
	 * True only when the stored privacy value is the string "true"; a missing key returns false.
	 */
	public static boolean bAgreePrivacyOrNot(Context context)
	{
		SharedPreferences settings = context.getSharedPreferences("com.cynorix.bmw_evcharger", Context.MODE_PRIVATE);
		
		if(settings.contains("com.cynorix.bmw_evcharger.privacy") && settings.getString("com.cynorix.bmw_evcharger.privacy", "false").equals("true"))
		{
			return true;
		}
		
		return false;
	}
	
	/**
	 * Stores the string "true" rather than a boolean, to match the string comparison in
	 * bAgreePrivacyOrNot.
	 */
	public static boolean bSaveAgreePrivacy(Context context)
	{
		SharedPreferences settings = context.getSharedPreferences("com.cynorix.bmw_evcharger", Context.MODE_PRIVATE);
		
		return settings.edit().putString("com.cynorix.bmw_evcharger.privacy", "true").commit();
	}
	
	
	public static boolean bSaveLastLoginCharger(Context context, String last_login_charger)
	{
		SharedPreferences settings = context.getSharedPreferences("com.cynorix.bmw_evcharger", Context.MODE_PRIVATE);
		
		return settings.edit().putString("com.cynorix.bmw_evcharger.saved.last.login.charger", last_login_charger).commit();
	}
	
	/**
	 * Returns "" when no charger has been saved.
	 */
	public static String strGetLastLoginCharger(Context context)
	{
		SharedPreferences settings = context.getSharedPreferences("com.cynorix.bmw_evcharger", Context.MODE_PRIVATE);
		
		return settings.getString("com.cynorix.bmw_evcharger.saved.last.login.charger", "");
	}
	
	public static boolean bSaveCantPairingCount(Context context, int cant_pairing_count)
	{
		SharedPreferences settings = context.getSharedPreferences("com.cynorix.bmw_evcharger", Context.MODE_PRIVATE);
		
		return settings.edit().putInt("com.cynorix.bmw_evcharger.saved.cant.pairing.count", cant_pairing_count).commit();
	}
	
	/**
	 * The count is stored as an int and reads 0 when it has never been saved.
	 */
	public static int iGetCantPairingCount(Context context)
	{
		SharedPreferences settings = context.getSharedPreferences("com.cynorix.bmw_evcharger", Context.MODE_PRIVATE);
		
		return settings.getInt("com.cynorix.bmw_evcharger.saved.cant.pairing.count", 0);
	}
	
	
	
	/**
	 * Returns the "account-password" part of the first record that contains device + "-". Returns
	 * "" when storage is empty or nothing matches.
	 */
	public static String strGetSavedAccountPassword(Context context, String device)
	{
		SharedPreferences settings = context.getSharedPreferences("com.cynorix.bmw_evcharger", Context.MODE_PRIVATE);
		String input_account_password = settings.getString("com.cynorix.bmw_evcharger.saved.device.account.password", "");
		if(input_account_password.length() == 0)
		{
			Log.d("Dana", "Setting,java, get saved account & password empty");
			return "";
		}
		
		Log.d("Dana", "Setting,java, get saved account & password for " + device);
		if(input_account_password.contains(device + "-"))
		{
			int index_device = input_account_password.indexOf(device + "-");
			// Example with "CH1-bob-pw;CH2-amy-x;" and device CH2: cutting at the match gives
			// "CH2-amy-x;". Cutting after the first "-" (the device's own, if the device has no
			// "-") gives "amy-x;", and cutting at the first ";" returns "amy-x".
			input_account_password = input_account_password.substring(index_device);
			input_account_password = input_account_password.substring(input_account_password.indexOf("-") + 1);
			Log.d("Dana", "Setting,java, Device: " + device + ", Account&Password found");
			
			return input_account_password.substring(0, input_account_password.indexOf(";"));
		}
		
		Log.d("Dana", "Setting,java, couldn't't find \"" + device + "-\" in saved data");
		return "";
	}

	/**
	 * Replaces the device's record in place, or appends a new record, and returns the commit
	 * result.
	 */
	public static boolean bSaveAccountPassword(Context context, String device, String account, String password)
	{
		SharedPreferences settings = context.getSharedPreferences("com.cynorix.bmw_evcharger", Context.MODE_PRIVATE);
		String input_account_password = settings.getString("com.cynorix.bmw_evcharger.saved.device.account.password", "");
		boolean result = false;

		
		if(input_account_password.contains(device + "-"))
		{
			int index_start = input_account_password.indexOf(device + "-");
			// The first ";" after the match ends that record. string_after starts just past it, so
			// the old record is dropped together with its separator.
			int index_end = input_account_password.indexOf(";", index_start + 1);
			
			String string_before = input_account_password.substring(0, index_start);
			String string_after = input_account_password.substring(index_end + 1);
			// Example: in "CH1-bob-pw;CH2-amy-x;", saving CH1 with ann and q gives
			// "CH1-ann-q;CH2-amy-x;", and the record order is kept.
			input_account_password = string_before + device + "-" + account + "-" + password + ";" + string_after;
			Log.d("Dana", "Setting,java, save new account&password for " + device);
			
			result = settings.edit().putString("com.cynorix.bmw_evcharger.saved.device.account.password", input_account_password).commit();		
		}
		else
		{
			// Every stored record already ends with ";", so the appended record needs no leading
			// separator.
			input_account_password += device + "-" + account + "-" + password + ";";
			Log.d("Dana", "Setting,java, save new account&password (add) for " + device);
			result = settings.edit().putString("com.cynorix.bmw_evcharger.saved.device.account.password", input_account_password).commit();				
		}
		
		return result;
	}

	/**
	 * Deletes the device's whole record, including its ";", and returns the commit result; returns
	 * true when no record exists.
	 */
	public static boolean bRemoveAccountPassword(Context context, String device)
	{
		SharedPreferences settings = context.getSharedPreferences("com.cynorix.bmw_evcharger", Context.MODE_PRIVATE);
		String input_account_password = settings.getString("com.cynorix.bmw_evcharger.saved.device.account.password", "");
		boolean result = true;
		
		Log.d("Dana", "Setting.java, remove account/password, " + context.getPackageName() + ", device: " + device);
		
		if(input_account_password.contains(device + "-"))
		{
			int index_start = input_account_password.indexOf(device + "-");
			int index_end = input_account_password.indexOf(";", index_start + 1);
		
			String string_before = input_account_password.substring(0, index_start);
			String string_after = input_account_password.substring(index_end + 1);
			// For example, removing CH1 from "CH1-bob-pw;CH2-amy-x;" leaves "CH2-amy-x;".
			input_account_password = string_before + string_after;
			Log.d("Dana", "Setting,java, save new account&password (remove) for " + device);
			
			result = settings.edit().putString("com.cynorix.bmw_evcharger.saved.device.account.password", input_account_password).commit();
		}
		
		return result;
	}
	
	public static boolean bSaveCurrentLanguage(Context context, int language_index)
	{
		SharedPreferences settings = context.getSharedPreferences("com.cynorix.bmw_evcharger", Context.MODE_PRIVATE);
		
		// The index is stored as an int with no range check against the language arrays.
		return settings.edit().putInt("com.cynorix.bmw_evcharger.language.index", language_index).commit();
	}
	
	public static int iGetCurrentLanguage(Context context)
	{
		SharedPreferences settings = context.getSharedPreferences("com.cynorix.bmw_evcharger", Context.MODE_PRIVATE);
		
		// Defaults to 0, the first entry of the language arrays.
		return settings.getInt("com.cynorix.bmw_evcharger.language.index", 0);
	}
	
	

	public static final boolean bIsLocationEnable(Activity Activity_this)
	{
		LocationManager lms = (LocationManager)Activity_this.getSystemService(Context.LOCATION_SERVICE);
		boolean bIsNetwork = lms.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		boolean bIsGps = lms.isProviderEnabled(LocationManager.GPS_PROVIDER);                    
		// True when either the network provider or the GPS location provider is enabled.
		if( bIsNetwork || bIsGps )
		{
			return true;
		}
		else
		{
			return false;
		}
	}
 
	public static boolean checkNetworkState(Activity Activity_this) {
        boolean flag = false;
        //connectivity fetch network
        ConnectivityManager manager = (ConnectivityManager) Activity_this
                .getSystemService(Activity_this.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no active network, which makes the
        // result false.
        NetworkInfo networkinfo = manager.getActiveNetworkInfo();
        
        if (networkinfo != null && networkinfo.isConnected() && networkinfo.isAvailable()) {
                flag = true;
        } 
        return flag;
	}
	
	public static boolean checkBTState(Activity Activity_this) {

		BluetoothManager mBTManager;
		mBTManager = (BluetoothManager) Activity_this.getSystemService(Context.BLUETOOTH_SERVICE);
		// getAdapter returns null on devices without Bluetooth, which gives false. Otherwise the
		// result is simply isEnabled().
		BluetoothAdapter mBluetoothAdapter = mBTManager.getAdapter();
		boolean isOpenBT = false;
        
        //connectivity fetch BT
         if (mBluetoothAdapter != null ) 
        {
             isOpenBT = mBluetoothAdapter.isEnabled();
             if(!isOpenBT)
             {
            	 isOpenBT = false;
             }
             else
             {
            	 isOpenBT = true;
             }
             
        } 
        return isOpenBT;
	}
	
	public static void adjustFontScale(Activity context, Configuration configuration) 
	{  
		   // Forces a font scale of 1 so the system font-size setting does not enlarge text. The
		   // passed configuration object is changed in place.
		   configuration.fontScale = (float) 1;
		   DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		   WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		   wm.getDefaultDisplay().getMetrics(metrics);
		   // With fontScale 1, scaledDensity equals density, so sp sizes match dp; e.g. density
		   // 2.0 gives scaledDensity 2.0.
		   metrics.scaledDensity = configuration.fontScale * metrics.density;
		   // Applies the changed configuration and metrics to the base context's resources.
		   context.getBaseContext().getResources().updateConfiguration(configuration, metrics);
	}

}
