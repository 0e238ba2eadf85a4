/*
 * Loads a plain-text settings file for one game from `boxwebsite` on a background thread.
 * `refleshList` parses it into `serverlist` and the static site fields, then fills the list with
 * either the user's recent servers (the `mygame` preference) or every server, plus a cache-size
 * row. Tapping a server row records it in `mygame` and opens `AppActivity` with a launch URL. The
 * pay tab polls the account balance, sends a pay request and then polls for its confirmation.
 * Every worker thread reports back through the one `handler`, keyed by `Message.what`: 100 is the
 * settings text, 200 a balance, 300 an accepted payment and 400 a confirmed one; any other value
 * shows `obj` as a toast.
 */
package com.zenmelin.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.ClipboardManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class MainActivity extends Activity implements OnClickListener, OnItemClickListener {

	/**
	 * Set in onCreate to the most recently created activity.
	 */
	public static MainActivity instance;
	/**
	 * `gamename` is the `/games/<gamename>.ini` file fetched and the first part of each `mygame`
	 * entry; the other sites and `showpay` stay at these defaults until `refleshList` reads the
	 * settings text.
	 */
	public static String gamename = "江南传奇";
	public static String version = "1.0.4";
	public static String boxwebsite = "http://box.example";
	public static String packsite = "";
	public static String website = "";
	public static String downsite = "";
	public static String logosite = "";		
	public static int showpay = 0;

	private ListView listview;
	private AddItemAdapter adapter;
	private List<ContentItem> listData;
	private int QR_WIDTH = 300, QR_HEIGHT = 300;
	private TextView title;
	private TextView tips;
	private ImageView logoimg;

	private Button btn_homepage;
	private Button btn_gamehall;
	private Button btn_mygame;
	private Button btn_gamepay;
	private Button txt_gamehall;
	private Button txt_mygame;
	private Button txt_gamepay;
	
	private List<String> serverlist;
	
	private long time = Calendar.getInstance().getTimeInMillis();
	private Map<String, GameData> gamemap;
	/**
	 * True for two seconds after a first back press; a second press inside that window finishes
	 * the activity.
	 */
	private boolean finishCount = false;
	/**
	 * Raw settings text from the last successful fetch; `refleshList` returns at once while it is
	 * empty.
	 */
	private String resultStr = "";
	/**
	 * Current tab: 0 before the first list build, 1 all servers, 2 my games, 3 pay form, 4 and 5
	 * the qqqianbao and zhifubao panels, 6 the web page.
	 */
	private int tabtype = 0;
	/**
	 * Volatile because the worker thread clears it in its finally block while the UI thread tests
	 * it; it keeps a second fetch from starting while one is running.
	 */
	private volatile boolean isloading = false;
	/**
	 * Last balance reported by a checkrmb reply (message 200); the confirm button refuses amounts
	 * above it, so before the first reply every amount is refused.
	 */
	private Double myrmb = 0.0;
	/**
	 * Target of the pending payment; the checkpay poll reads these, and `paygamesuccess` both
	 * limits the success toast to one and stops that poll.
	 */
	private String paygamename = "";
	private int paygameserver = 0;
	private boolean paygamesuccess = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_main);

		// `initview` must run first, because `initdata` registers listeners on the fields it
		// assigns.
		initview();
		initdata();

		File sd = Environment.getExternalStorageDirectory();
		File tdir = null;
		try {
			tdir = new File(sd.getCanonicalPath() + "/fly3dbox/");
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The directory is created only when absent; `deleteCache` empties it later without
		// removing it.
		if (!tdir.exists())
			tdir.mkdirs();

		MainActivity.instance = this;
		
		listData = new ArrayList<ContentItem>();
		
		// ITEM列表显示
		listview = (ListView) findViewById(R.id.additem_list);
		// The adapter starts on an empty list, and `refleshList` later swaps in its own list once
		// the settings arrive.
		adapter = new AddItemAdapter(this, listview, listData);
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(this);
		
		initLoadThread();
	}

	/**
	 * Starts one fetch of the settings file unless one is running. A 200 reply is read fully,
	 * decoded with the platform charset and posted as message 100 if not empty. Any other status
	 * posts a `what`-0 failure toast. Exceptions are only logged, and `isloading` is cleared in
	 * every case. The game name goes into the path without encoding.
	 */
	protected void initLoadThread() {

		if(!isloading) {
			isloading = true;
	
			new Thread() {
				@Override
				public void run() {
	
					try {
						String url = boxwebsite + "/games/" + gamename + ".ini";
						URL requestUrl = new URL(url);
						HttpURLConnection conn = (HttpURLConnection) requestUrl.openConnection();
						conn.setRequestMethod("POST");
						conn.setReadTimeout(5000);
						conn.setConnectTimeout(5000);
						conn.setDoOutput(true);
						conn.setDoInput(true);
						conn.setUseCaches(false);
						String result = "";
						int code = conn.getResponseCode();
						if (code == 200) {
							InputStream bis = conn.getInputStream();
							ByteArrayOutputStream baos = new ByteArrayOutputStream();
							byte[] buf = new byte[1024];
							int len = 0;
							while ((len = bis.read(buf)) != -1) {
								baos.write(buf, 0, len);
	
							}
							bis.close();
							baos.close();
							result = new String(baos.toByteArray());
						} else {
	
							Message msg = Message.obtain();
							msg.obj = "请求失败";
							handler.sendMessage(msg);
	
						}
						if(!result.equals("")) {
							Message msg = Message.obtain();
							msg.what = 100;
							msg.obj = result;
							handler.sendMessage(msg);
						}
	
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						isloading = false;
					}
				}
			}.start();
		}
		
	}

	/**
	 * Sums file sizes under a directory, recursing into subdirectories. Any exception, for example
	 * from listing a path that is not a directory, is caught and the total reached so far is
	 * returned, so a missing folder counts as 0 bytes.
	 */
	public static long getFolderSize(File file) {

        long size = 0;
        try {
            File[] fileList = file.listFiles();
            for (int i = 0; i < fileList.length; i++)
            {
                // 如果下面还有文件
                if (fileList[i].isDirectory())
                {
                    size = size + getFolderSize(fileList[i]);
                } else
                {
                    size = size + fileList[i].length();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
		return size;
	}
		
	/**
	 * Empties the data folder but keeps the folder itself, and rebuilds the list so the cache-size
	 * row shows the new size. It then empties this app's own folder and fetches the settings
	 * again.
	 */
	public void deleteCache() {
		deleteFolderFile("/sdcard/fly3d/data/", false);
		
		refleshList();
		
		String cachepath = "";
		File sdpath = Environment.getExternalStorageDirectory();
		try {
			cachepath = sdpath.getCanonicalPath() + "/fly3dbox/";
		} catch (Exception e) {
			e.printStackTrace();
		}
		deleteFolderFile(cachepath, false);
		
		initLoadThread();
	}
		
	
	/**
	 * Deletes depth-first: every child is deleted with true, and a directory goes only once its
	 * listing is empty, after its children were removed. With `deleteThisPath` false only the
	 * contents go. An empty path does nothing, and failures are only logged.
	 */
	public void deleteFolderFile(String filePath, boolean deleteThisPath) {
	    if (filePath.length() > 0) {
	        try {
	            File file = new File(filePath);
	            if (file.isDirectory()) {// 如果下面还有文件
	                File files[] = file.listFiles();
	                for (int i = 0; i < files.length; i++) {
	                    this.deleteFolderFile(files[i].getAbsolutePath(), true);
	                }
	            }
	            if (deleteThisPath) {
	                if (!file.isDirectory()) {// 如果是文件，删除
	                    file.delete();
	                } else {// 目录
	                    if (file.listFiles().length == 0) {// 目录下没有文件或者目录，删除
	                        file.delete();
	                    }
	                }
	            }
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
	    }
	}
			
	/**
	 * Rebuilds the list rows from `resultStr`, then updates the static site fields and the pay
	 * button. The current tab chooses which rows appear, and the first call switches from tab 0 to
	 * tab 2 or tab 1.
	 */
	public void refleshList() {
		
		if(resultStr.length() == 0)
			return;
		
		serverlist = new ArrayList<String>();
		
		// Lines are split only on CRLF, so a file with bare LF endings reads as a single line.
		String[] lines = resultStr.split("\r\n");
		boolean readServer = false;
		
		for(int i = 0; i < lines.length; i++) {
			if(lines[i].length() > 0) {
				// A line starting with `[` opens a section, and only a header whose text after the
				// bracket begins with "androidlist" turns on server reading. Inside that section
				// every line containing `=` is taken as a server, so the site keys below are
				// recognised only outside it. For example, `s1=Server One:3` adds `Server One:3`,
				// a display name and a numeric server id.
				if(lines[i].indexOf("[") == 0) {
					//[androidlist]
					if(lines[i].substring(1).indexOf("androidlist") == 0)
						readServer = true;
					else
						readServer = false;
				} else if(readServer && lines[i].indexOf("=") != -1) {
					String stext = lines[i].substring(lines[i].indexOf("=")+1);
					serverlist.add(stext);	
				} else if(lines[i].indexOf("packsite=") == 0) {
					packsite = lines[i].substring(9);
				} else if(lines[i].indexOf("website=") == 0) {
					website = lines[i].substring(8);
				} else if(lines[i].indexOf("downsite=") == 0) {
					downsite = lines[i].substring(9);
				} else if(lines[i].indexOf("logosite=") == 0) {
					logosite = lines[i].substring(9);
				} else if(lines[i].indexOf("showpay=") == 0) {
					// `showpay` must be an integer, or `parseInt` throws out of this method.
					showpay = Integer.parseInt(lines[i].substring(8));
				}
			}
		}
		if(showpay == 1) {
			findViewById(R.id.btn_gamepay).setBackgroundDrawable(getResources().getDrawable(R.drawable.gamepay));
			((Button)findViewById(R.id.txt_gamepay)).setText("游戏充值");
		} else {
			findViewById(R.id.btn_gamepay).setBackgroundDrawable(getResources().getDrawable(R.drawable.homepage));
			((Button)findViewById(R.id.txt_gamepay)).setText("游戏公告");
		}
		
		listData = new ArrayList<ContentItem>();
		
		// `mygame` holds comma-separated entries of `gamename` or `gamename:serverid`, most
		// recently entered first (see `enterGame`). An empty preference splits to one empty
		// string, which the length test rejects.
		SharedPreferences sp = getSharedPreferences("sharedata", MODE_PRIVATE);
		String sgamename = sp.getString("mygame", "");
		String[] sgames = sgamename.split(",");
		
		boolean needpack = false;
		if(sgames.length > 0 && sgames[0].length() > 0 && (tabtype == 0 || tabtype == 2)) {
			
			if(tabtype == 0) {
				// The flush is false because this list is already being rebuilt; refreshing here
				// would rebuild it twice.
				setTabType(2, false);
			}
						
			for(int i = 0; i < sgames.length; i++) {
				if(sgames[i].length() > 0) {
					String[] sgamedata = sgames[i].split(":");
					// An entry for this game shows the name of the server with the same id,
					// falling back to the raw entry. For example, `G:3` with `Server One:3` in
					// `serverlist` shows `Server One`. An entry without an id uses 0.
					if(sgamedata[0].equals(gamename)) {
						
						int serverid = 0;
						if(sgamedata.length > 1) {
							serverid = Integer.parseInt(sgamedata[1]);
						}
						
						String stext = sgames[i];
						for(int g = 0; g < serverlist.size(); g++) {
							String aitem = serverlist.get(g);
							if(aitem.length() > 0) {
								String[] adata = aitem.split(":");
								if(adata.length > 1) {
								if(serverid == Integer.parseInt(adata[1])) {
									stext = adata[0];
									break;
								}}
							}
						}
	            		
	            		ContentItem it = new ContentItem();
	            		it.setFrom(stext);
	            		// Row markers: -2 is a saved server, -3 a listed server and -1 the cache
	            		// row, which `onItemClick` ignores.
	            		it.setFrom_icon(-2);
	            		listData.add(it);
					} else {
						needpack = true;
					}
				}
			}
			
			// Entries saved for another game are dropped from the preference, and the remaining
			// entries keep their order.
			if(needpack) {
				String newmygames = "";
				for(int i = 0; i < sgames.length; i++) {
					if(sgames[i].length() > 0) {
						String[] sgamedata = sgames[i].split(":");
						if(sgamedata[0].equals(gamename)) {
							if(newmygames.length() == 0)
								newmygames = newmygames + sgames[i];
							else
								newmygames = newmygames + "," + sgames[i];
						}
					}
				}
				
				SharedPreferences.Editor editor = sp.edit();
				editor.putString("mygame", newmygames);
				editor.commit();
			}
			
		} else if(tabtype == 0 || tabtype == 1) {
			if(tabtype == 0) {
				setTabType(1, false);
			}
			
			for(int i = 0; i < serverlist.size(); i++) {
				String aitem = serverlist.get(i);
				if(aitem.length() > 0) {

            		ContentItem it = new ContentItem();
            		// Only the part before `:` is shown; `enterGame` maps that name back to its
            		// id.
            		if(aitem.indexOf(":") != -1) {
            			aitem = aitem.substring(0, aitem.indexOf(":"));
            		}
            		it.setFrom(aitem);
            		it.setFrom_icon(-3);
            		listData.add(it);
				}
			}
		}


		if(tabtype != 3) {
			ContentItem it = new ContentItem();

			// Integer division truncates: 1.5 MB shows as 1M.
			long dsize = getFolderSize(new File("/sdcard/fly3d/data/"))/1024/1024;
			
			it.setFrom("已缓存: " + dsize + "M");
			it.setFrom_icon(-1);
			listData.add(it);
		}
		
		
		// The adapter keeps its own reference, so it must be pointed at the new list before it is
		// notified.
		adapter.listData = listData;
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View view) {
	}

	/**
	 * Saves the server as the most recent `mygame` entry and starts `AppActivity` with its launch
	 * URL. It returns false only when no settings have been parsed yet. A name with no match in
	 * `serverlist` gives id 0, saved as the bare game name.
	 */
	public boolean enterGame(String servername) {
		
		if(serverlist != null) {
			int serverid = 0;
			for(int i = 0; i < serverlist.size(); i++) {
				String aitem = serverlist.get(i);
				if(aitem.length() > 0) {
					int dindex = aitem.indexOf(":");
					if(dindex != -1 && servername.equals(aitem.substring(0, dindex))) {
						serverid = Integer.parseInt(aitem.substring(dindex+1));
						break;
					}
				}
			}
			
			
			String sgamename = gamename;
			if(serverid != 0) {
				sgamename+= (":"+serverid);
			}
			
			SharedPreferences sp = getSharedPreferences("sharedata", MODE_PRIVATE);
			String[] sgames = sp.getString("mygame", "").split(",");
			
			boolean needpack = false;
			
			// An existing entry moves to the front. With `G:1,G:3` and id 3, `G:3` is found at
			// index 1, index 0 shifts into index 1, and the result is `G:3,G:1`. If no entry
			// matches, the new entry is put before all the others.
			for(int i = 0; i < sgames.length; i++) {
				if(sgames[i].length() > 0) {
					if(sgames[i].equals(sgamename)) {
						for(int g = i; g >= 1; g--) {
							sgames[g] = sgames[g-1];
						}
						sgames[0] = sgamename;
						
						needpack = true;
						break;
					}
				}
			}
	
			String newmygames = "";
			
			if(!needpack)
				newmygames = sgamename;
			
			for(int i = 0; i < sgames.length; i++) {
				if(sgames[i].length() > 0) {
					// In the move case the first kept entry needs no leading comma; in the prepend
					// case the new entry already starts the string.
					if(needpack && newmygames.length() == 0)
						newmygames = newmygames + sgames[i];
					else
						newmygames = newmygames + "," + sgames[i];
				}
			}
			
			SharedPreferences.Editor editor = sp.edit();
			editor.putString("mygame", newmygames);
			editor.commit();
			
	
			// Server id and key are added to `packsite` as query parameters, together with the
			// account read unencoded from the preferences, and passed to `AppActivity` under
			// "url".
			String newurl = MainActivity.packsite + "?&account='"+sp.getString("account", "")+"'&server="+serverid+"&key='KEY_PLACEHOLDER'";
	        
	    	Intent i = new Intent(MainActivity.this, AppActivity.class);
	        
		    Bundle b = new Bundle();
	    	b.putString("url", newurl);
	        i.putExtras(b);
	    	startActivity(i);
	    	
			// Zero resources turn off the activity switch animation.
			overridePendingTransition(0, 0);
			
			return true;
		}
		return false;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		switch (parent.getId()) {
		case R.id.additem_list:
			// Saved and listed server rows both carry a display name that `enterGame` resolves;
			// the cache row does nothing.
			if(listData.get(position).getFrom_icon() != -1) {
				enterGame(listData.get(position).getFrom());
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Plain field holder, used as the value type of `gamemap`.
	 */
	public class GameData {
		public String name;
		public String desc;
		public String server;
		public String url;
		public String icon;
		public String author;
		public int status;
	}

	private BufferedOutputStream outStream;
	/**
	 * Created while the activity is constructed on the main thread, so `handleMessage` runs on the
	 * UI thread. Every worker posts its results here.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if(msg.what == 400) {
				// The flag makes only the first confirmation show a toast and stops the checkpay
				// poll below.
				if(!paygamesuccess) {
					Toast.makeText(MainActivity.this, "充值成功", Toast.LENGTH_SHORT).show();
					paygamesuccess = true;
				}
			}else
			if(msg.what == 300) {

				// The pay request was accepted, so checkpay is polled one second later and then
				// every second while the pay tab is open and no confirmation has arrived.
				Toast.makeText(MainActivity.this, "正在充值到游戏, 请等待...", Toast.LENGTH_SHORT).show();
				
				final Handler fHandler = new Handler();
				fHandler.postDelayed(new Runnable() {
					public void run() {
						
						new Thread() {
							@Override
							public void run() {
								try {
									SharedPreferences sp = getSharedPreferences("sharedata", MODE_PRIVATE);
									// Account and password are URL-encoded, but game name and
									// server are not.
									String url = boxwebsite + ":20000/api*admin:php?method=checkpay&account="+URLEncoder.encode(sp.getString("account", ""), "UTF-8")+"&password="+URLEncoder.encode(sp.getString("password", ""), "UTF-8")+"&game="+paygamename+"&server="+paygameserver + "&platform=android";
									URL requestUrl = new URL(url);
									HttpURLConnection conn = (HttpURLConnection) requestUrl.openConnection();
									conn.setRequestMethod("POST");
									conn.setReadTimeout(5000);
									conn.setConnectTimeout(5000);
									conn.setDoOutput(true);
									conn.setDoInput(true);
									conn.setUseCaches(false);
									String result = "";
									int code = conn.getResponseCode();
									if (code == 200) {
										InputStream bis = conn.getInputStream();
										ByteArrayOutputStream baos = new ByteArrayOutputStream();
										byte[] buf = new byte[1024];
										int len = 0;
										while ((len = bis.read(buf)) != -1) {
											baos.write(buf, 0, len);

										}
										bis.close();
										baos.close();
										result = new String(baos.toByteArray());
									} else {

										Message msg = Message.obtain();
										msg.obj = "请求失败";
										handler.sendMessage(msg);

									}
									if(!result.equals("")) {
										JSONObject resultJSON = new JSONObject(result);
										// `optInt` returns 0 when "result" is missing, so a JSON
										// reply without it also counts as confirmed.
										int resultint = resultJSON.optInt("result");
										if(resultint == 0) {
											double tmyrmb = resultJSON.optDouble("rmb");
												
											Message msg = Message.obtain();
											msg.what = 400;
											msg.obj = tmyrmb;
											handler.sendMessage(msg);
										}
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}.start();
						
						
						// This check runs right after the thread starts, before its reply can set
						// the flag, so one more request can go out after confirmation.
						if(tabtype == 3 && !paygamesuccess)
							fHandler.postDelayed(this, 1000);
					}
				}, 1000);
				
				
			}else
			if(msg.what == 200) {
				// Balance reply from the tab 3 poll. The amount field is pre-filled only while it
				// still holds the "0" that tab 3 sets, so a value the user typed is kept. For
				// example, 12.5 becomes "12".
				myrmb = (Double) msg.obj;
				((TextView)findViewById(R.id.txt_zhanghuyue)).setText("我的账户余额: " + myrmb.toString() + " 元");
				 
				if(myrmb >= 1) {
					String chongzhijine = ((EditText)findViewById(R.id.input_chongzhijine)).getText().toString();
					
					if(chongzhijine.equals("0")) {
						int dnum = myrmb.toString().indexOf(".");
						
						String tnum = dnum != -1 ? myrmb.toString().substring(0, dnum) : myrmb.toString();
						((EditText)findViewById(R.id.input_chongzhijine)).setText(tnum);
					}
				}
				
			}else
			if(msg.what == 100) {
				// Also cleared here, on the UI thread, before the list is rebuilt; parse errors
				// are logged and the old list stays.
				isloading = false;

				try {
					Toast.makeText(MainActivity.this, "刷新成功", Toast.LENGTH_SHORT).show();

					resultStr = msg.obj.toString();
					refleshList();
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				// Failed requests and server `errormsg` values arrive with `what` left at 0 and
				// are shown as plain text.
				Toast.makeText(MainActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
			}
		}
	};

	private void initdata() {
		btn_homepage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				// `website` stays empty until the settings are parsed.
				Uri uri = Uri.parse(website);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			}
		});

		logoimg.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the logo fetches the settings again; ignored while a fetch is running.
				initLoadThread();
				
			}
		});

		
this.findViewById(R.id.d_gamehall).setOnClickListener(new OnClickListener() {
@Override
public void onClick(View v) {
				setTabType(1, true);
			}
		});
this.findViewById(R.id.d_mygame).setOnClickListener(new OnClickListener() {
@Override
public void onClick(View v) {
				setTabType(2, true);
			}
		});
this.findViewById(R.id.d_gamepay).setOnClickListener(new OnClickListener() {
@Override
public void onClick(View v) {
				// Depending on `showpay`, the third tab opens either the pay form or the
				// `logosite` web page.
				if(showpay == 1) {
					setTabType(3, true);
				}else{
					setTabType(6, true);
				}
			}
		});

this.findViewById(R.id.imgmax_chongzhitishi).setOnClickListener(new OnClickListener() {
@Override
public void onClick(View v) {
	// Tapping the hint overlay hides it together with its two text lines.
	findViewById(R.id.imgmax_chongzhitishi).setVisibility(View.INVISIBLE);
	findViewById(R.id.txt_chongzhitishi1).setVisibility(View.INVISIBLE);
	findViewById(R.id.txt_chongzhitishi2).setVisibility(View.INVISIBLE);
}
});

this.findViewById(R.id.img_qqqianbao).setOnClickListener(new OnClickListener() {
@Override
public void onClick(View v) {
				setTabType(4, true);
			}
		});
this.findViewById(R.id.img_zhifubao).setOnClickListener(new OnClickListener() {
@Override
public void onClick(View v) {
				setTabType(5, true);
			}
		});
// The large panel images return to tab 3. That restarts the balance poll but not the hint, which
// appears only when coming from tab 1 or 2.
this.findViewById(R.id.imgmax_qqqianbao).setOnClickListener(new OnClickListener() {
@Override
public void onClick(View v) {
				setTabType(3, true);
			}
		});
this.findViewById(R.id.imgmax_zhifubao).setOnClickListener(new OnClickListener() {
@Override
public void onClick(View v) {
				setTabType(3, true);
			}
		});
this.findViewById(R.id.input_qqzhanghao).setOnClickListener(new OnClickListener() {
@Override
public void onClick(View v) {
				ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
				cm.setText(((EditText)findViewById(R.id.input_qqzhanghao)).getText().toString());

				Toast.makeText(MainActivity.this, "已复制到剪贴板", Toast.LENGTH_SHORT).show();
			}
		});
this.findViewById(R.id.input_zhifubaozhanghao).setOnClickListener(new OnClickListener() {
@Override
public void onClick(View v) {
				ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
				
				cm.setText(((EditText)findViewById(R.id.input_zhifubaozhanghao)).getText().toString());

				Toast.makeText(MainActivity.this, "已复制到剪贴板", Toast.LENGTH_SHORT).show();
			}
		});
// Checks run in order: a server is selected, the amount is a positive whole number, and it does
// not exceed `myrmb`.
this.findViewById(R.id.btn_quding).setOnClickListener(new OnClickListener() {
@Override
public void onClick(View v) {
				final Spinner spinner = (Spinner)findViewById(R.id.spinner_chongzhiyouxi);
				// 空的或非数字的金额按 0 处理
				int inputRmb;
				try {
					inputRmb = Integer.parseInt(((EditText)findViewById(R.id.input_chongzhijine)).getText().toString());
				} catch (NumberFormatException e) {
					inputRmb = 0;
				}
				final int rmb = inputRmb;
					
				if(spinner.getSelectedItem() == null || spinner.getSelectedItem().toString().equals("")) {
					Toast.makeText(MainActivity.this, "游戏名称不能为空", Toast.LENGTH_SHORT).show();
				}else if(rmb <= 0) {
					Toast.makeText(MainActivity.this, "请输入充值金额", Toast.LENGTH_SHORT).show();
				}else if(rmb > myrmb) {
					Toast.makeText(MainActivity.this, "余额不足, 请先充值", Toast.LENGTH_SHORT).show();
				}else {
					
					// The pay fields are reset before the request, so a confirmation from an
					// earlier payment cannot carry over to this one.
					paygamename = MainActivity.gamename;
					paygameserver = 0;
					paygamesuccess = false;
				
					//查找服务器ID
					if(serverlist != null) {
						for(int i = 0; i < serverlist.size(); i++) {
							String aitem = serverlist.get(i);
							if(aitem.length() > 0) {
								String[] adata = aitem.split(":");
								// The spinner shows display names; a name with no match in
								// `serverlist` leaves the server at 0.
								if(adata[0].equals(spinner.getSelectedItem().toString()) && adata.length > 1) {
									paygameserver = Integer.parseInt(adata[1]);
									break;
								}
							}
						}
					}
					
					new Thread() {
						@Override
						public void run() {
							try {
								SharedPreferences sp = getSharedPreferences("sharedata", MODE_PRIVATE);
								String url = boxwebsite + ":20000/api*admin:php?method=paytogame&account="+URLEncoder.encode(sp.getString("account", ""), "UTF-8")+"&password="+URLEncoder.encode(sp.getString("password", ""), "UTF-8")+"&game="+paygamename+"&server="+paygameserver+"&rmb="+rmb + "&platform=android";
								URL requestUrl = new URL(url);
								HttpURLConnection conn = (HttpURLConnection) requestUrl.openConnection();
								conn.setRequestMethod("POST");
								conn.setReadTimeout(5000);
								conn.setConnectTimeout(5000);
								conn.setDoOutput(true);
								conn.setDoInput(true);
								conn.setUseCaches(false);
								String result = "";
								int code = conn.getResponseCode();
								if (code == 200) {
									InputStream bis = conn.getInputStream();
									ByteArrayOutputStream baos = new ByteArrayOutputStream();
									byte[] buf = new byte[1024];
									int len = 0;
									while ((len = bis.read(buf)) != -1) {
										baos.write(buf, 0, len);

									}
									bis.close();
									baos.close();
									result = new String(baos.toByteArray());
								} else {

									Message msg = Message.obtain();
									msg.obj = "请求失败";
									handler.sendMessage(msg);

								}
								if(!result.equals("")) {
									JSONObject resultJSON = new JSONObject(result);
									int resultint = resultJSON.optInt("result");
									// A result of 0 sends message 300 to start confirmation
									// polling; any other result shows the server's `errormsg`.
									if(resultint == 0) {
										Message msg = Message.obtain();
										msg.what = 300;
										handler.sendMessage(msg);
									} else {
										String resultmsg = resultJSON.optString("errormsg");
										
										Message msg = Message.obtain();
										msg.obj = resultmsg;
										handler.sendMessage(msg);
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}.start();
				
					
				}
					
			}
		});
	}

	/**
	 * Returns at once when the tab is unchanged, so tapping the current tab neither repeats setup
	 * nor starts another poll. `flush` rebuilds the list only for tabs handled by the last branch.
	 */
	private void setTabType(int type, boolean flush) {
		if(tabtype == type)
			return;
		
		if(type == 1) {
			txt_gamehall.setTextColor(0xffffffff);
			txt_mygame.setTextColor(0xffacacac);
			txt_gamepay.setTextColor(0xffacacac);
		} else if(type == 2) {
			txt_gamehall.setTextColor(0xffacacac);
			txt_mygame.setTextColor(0xffffffff);
			txt_gamepay.setTextColor(0xffacacac);
		} else {
			txt_gamehall.setTextColor(0xffacacac);
			txt_mygame.setTextColor(0xffacacac);
			txt_gamepay.setTextColor(0xffffffff);
		}
		
		
		// The hint overlay is made square by setting its height to its current width. It is shown
		// only when moving from tab 1 or 2 to tab 3.
		if((tabtype == 1 || tabtype == 2) && type == 3) {
			
			ViewGroup.LayoutParams linearParams = findViewById(R.id.imgmax_chongzhitishi).getLayoutParams();
			linearParams.height = findViewById(R.id.imgmax_chongzhitishi).getWidth();
			findViewById(R.id.imgmax_chongzhitishi).setLayoutParams(linearParams);
			
			findViewById(R.id.imgmax_chongzhitishi).setVisibility(View.VISIBLE);
			findViewById(R.id.txt_chongzhitishi1).setVisibility(View.VISIBLE);
			findViewById(R.id.txt_chongzhitishi2).setVisibility(View.VISIBLE);
		}
		
		tabtype = type;
		
		findViewById(R.id.additem_list).setVisibility(type < 3 ? View.VISIBLE : View.INVISIBLE);
		findViewById(R.id.gamelogo_list).setVisibility(type == 6 ? View.VISIBLE : View.INVISIBLE);
		
		findViewById(R.id.gamepay_list).setVisibility(type == 3 ? View.VISIBLE : View.INVISIBLE);
		findViewById(R.id.gamepay_qqqianbao).setVisibility(type == 4 ? View.VISIBLE : View.INVISIBLE);
		findViewById(R.id.gamepay_zhifubao).setVisibility(type == 5 ? View.VISIBLE : View.INVISIBLE);
		

		if(type == 6) {
	        //启动一个浏览器
            WebView wv = (WebView)findViewById(R.id.webView);
            wv.loadUrl(logosite);
		} else
		if(type == 4) {
			
			ViewGroup.LayoutParams linearParams = findViewById(R.id.imgmax_qqqianbao).getLayoutParams();
			// The panel image is made square by setting its width to its current height.
			linearParams.width = findViewById(R.id.imgmax_qqqianbao).getHeight();
			findViewById(R.id.imgmax_qqqianbao).setLayoutParams(linearParams);
				
		}else
		if(type == 5) {

			ViewGroup.LayoutParams linearParams = findViewById(R.id.imgmax_zhifubao).getLayoutParams();
			linearParams.width = findViewById(R.id.imgmax_zhifubao).getHeight();
			findViewById(R.id.imgmax_zhifubao).setLayoutParams(linearParams);
				
		}else
		if(type == 3) {
			// Fills the spinner with this game's saved servers, resolved to display names as
			// `refleshList` does, so it depends on `serverlist` having been parsed.
			SharedPreferences sp = getSharedPreferences("sharedata", MODE_PRIVATE);
			((TextView)findViewById(R.id.txt_zhanghao)).setText("我的账号: " + sp.getString("account", ""));
			
			Spinner spinner = (Spinner)findViewById(R.id.spinner_chongzhiyouxi);
			
			String sgamename = sp.getString("mygame", "");
			String[] sgames = sgamename.split(",");
			
							
			List<String> list = new ArrayList<String>();
			for(int i = 0; i < sgames.length; i++) {
				if(sgames[i].length() > 0) {
					
					String[] sgamedata = sgames[i].split(":");
					if(sgamedata[0].equals(gamename)) {
						
						int serverid = 0;
						if(sgamedata.length > 1) {
							serverid = Integer.parseInt(sgamedata[1]);
						}
						
						String stext = sgames[i];
						for(int g = 0; g < serverlist.size(); g++) {
							String aitem = serverlist.get(g);
							if(aitem.length() > 0) {
								String[] adata = aitem.split(":");
								if(adata.length > 1) {
								if(serverid == Integer.parseInt(adata[1])) {
									stext = adata[0];
									break;
								}}
							}
						}
						list.add(stext);
					}
				}
			}
			// The adapter is set whenever any entry is saved, even one for another game, which
			// leaves the spinner empty.
			if(sgames.length > 0 && sgames[0].length() > 0) {
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.item_select, list);  
				adapter.setDropDownViewResource(R.layout.item_drop);
				spinner.setAdapter(adapter);
			} else {
				spinner.setAdapter(null);
			}
			((EditText)findViewById(R.id.input_chongzhijine)).setText("0");
			
			final Handler fHandler = new Handler();
			// The balance poll first fires after 100 ms and then every second. It stops at the
			// first tick after the tab leaves 3. Re-entering the tab starts a fresh loop, while
			// the old one ends at its next check.
			fHandler.postDelayed(new Runnable() {
				public void run() {
					
					new Thread() {
						@Override
						public void run() {
							try {
								SharedPreferences sp = getSharedPreferences("sharedata", MODE_PRIVATE);
								String url = boxwebsite + ":20000/api*admin:php?method=checkrmb&account="+URLEncoder.encode(sp.getString("account", ""), "UTF-8")+"&password="+URLEncoder.encode(sp.getString("password", ""), "UTF-8") + "&platform=android";
								URL requestUrl = new URL(url);
								HttpURLConnection conn = (HttpURLConnection) requestUrl.openConnection();
								conn.setRequestMethod("POST");
								conn.setReadTimeout(5000);
								conn.setConnectTimeout(5000);
								conn.setDoOutput(true);
								conn.setDoInput(true);
								conn.setUseCaches(false);
								String result = "";
								int code = conn.getResponseCode();
								if (code == 200) {
									InputStream bis = conn.getInputStream();
									ByteArrayOutputStream baos = new ByteArrayOutputStream();
									byte[] buf = new byte[1024];
									int len = 0;
									while ((len = bis.read(buf)) != -1) {
										baos.write(buf, 0, len);

									}
									bis.close();
									baos.close();
									result = new String(baos.toByteArray());
								} else {

									Message msg = Message.obtain();
									msg.obj = "请求失败";
									handler.sendMessage(msg);

								}
								if(!result.equals("")) {
									JSONObject resultJSON = new JSONObject(result);
									int resultint = resultJSON.optInt("result");
									if(resultint == 0) {
										double tmyrmb = resultJSON.optDouble("rmb");
											
										Message msg = Message.obtain();
										msg.what = 200;
										msg.obj = tmyrmb;
										handler.sendMessage(msg);
									} else {
										String resultmsg = resultJSON.optString("errormsg");
										
										Message msg = Message.obtain();
										msg.obj = resultmsg;
										handler.sendMessage(msg);
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}.start();
										
					if(tabtype == 3)
						fHandler.postDelayed(this, 1000);
				}
			}, 100);
			
			
		} else {
			// `refleshList` passes false when it calls this, so the list is not rebuilt inside its
			// own rebuild.
			if(flush) {
				refleshList();
			}
		}
	}
	
	/**
	 * Looks up the title, logo and tab views used later; the title reads `gamename - version`.
	 */
	private void initview() {
		
		title = (TextView) findViewById(R.id.txt_title);
		title.setText(gamename + " - " + version);
		
		tips = (TextView) findViewById(R.id.txt_tips);
		

		logoimg = (ImageView) findViewById(R.id.img_logo);

		btn_homepage = (Button) findViewById(R.id.btn_homepage);
		btn_gamehall = (Button) findViewById(R.id.btn_gamehall);
		txt_gamehall = (Button) findViewById(R.id.txt_gamehall);

		btn_mygame = (Button) findViewById(R.id.btn_mygame);
		txt_mygame = (Button) findViewById(R.id.txt_mygame);

		btn_gamepay = (Button) findViewById(R.id.btn_gamepay);
		txt_gamepay = (Button) findViewById(R.id.txt_gamepay);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first event of a held back key is handled. Other keys return false, so the
		// activity reports them as not handled.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {

			if (finishCount)
				finish();
			else {
				finishCount = true;
				Toast.makeText(this, "再按一次返回键退出", 2000).show();

				// Clears the flag after two seconds, so two back presses further apart never exit.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						finishCount = false;
					}
				}, 2000);
			}

			return true;
		}
		return false;
	}
}
