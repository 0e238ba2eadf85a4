/*
 * Robolectric tests that drive MainActivity as a player would, against a BoxServer on loopback
 * ports 80 and 20000. That server serves the game ini from a temporary site folder and answers the
 * pay API. The server and its folder are static and created only once, so each test rewrites the
 * ini with writeIni before calling open. open seeds the sharedata preferences, launches the
 * activity and waits for the refresh toast. waitFor gives background requests time by alternating
 * real sleeps with moving the paused main looper forward, and the helpers read the list through
 * its adapter and read views by id.
 */
package com.zenmelin.app;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import box.BoxServer;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	static File site;
	static BoxServer box;
	/**
	 * Lines of the form key=server name:id, where key and id are equal on each line.
	 */
	static final String SERVERS = "1=江南一区:1\r\n2=江南二区:2\r\n3=江南三区:3\r\n";
	MainActivity activity;

	@Before
	public void startBox() throws Exception {
		// Made once and kept for all tests, because the server binds fixed ports and a second
		// BoxServer on them would fail to bind.
		if (box == null) {
			site = Files.createTempDirectory("box").toFile();
			new File(site, "games").mkdirs();
			box = new BoxServer(site, 80, 20000);
		}
		// Reset in every test, because iniSectionsKeysAndMissingIni points it at a dead port for a
		// while.
		MainActivity.boxwebsite = "http://127.0.0.1";
	}

	/**
	 * The servers text is added raw after [androidlist], so a caller can append further sections
	 * of its own; showpay 1 gives the pay tab and 0 gives the announcement tab.
	 */
	static void writeIni(int showpay, String servers) throws Exception {
		String ini = "[game]\r\npacksite=http://127.0.0.1/pack/\r\nwebsite=http://127.0.0.1/home/\r\n"
				+ "logosite=http://127.0.0.1/logo/\r\nshowpay=" + showpay + "\r\n[androidlist]\r\n" + servers;
		Files.write(new File(site, "games/江南传奇.ini").toPath(), ini.getBytes(StandardCharsets.UTF_8));
	}

	// 先写好 sharedata (账号, 最近玩过的服务器), 再像玩家一样打开盒子, 等服务器列表到来
	void open(String account, String mygame) throws Exception {
		// commit() writes synchronously, so the values are in place before setupActivity starts
		// the activity.
		RuntimeEnvironment.getApplication().getSharedPreferences("sharedata", Context.MODE_PRIVATE).edit()
				.putString("account", account).putString("password", "pw").putString("mygame", mygame).commit();
		// Needed when one test opens twice; otherwise the earlier 刷新成功 toast would end the wait at
		// once.
		ShadowToast.reset();
		activity = Robolectric.setupActivity(MainActivity.class);
		waitFor(() -> ShadowToast.showedToast("刷新成功"));
	}

	/**
	 * Each round sleeps 30 ms of real time so background threads can finish their requests, then
	 * moves the main looper 100 ms forward so posted callbacks run. After 200 rounds (about 6 s
	 * real and 20 s looper time), the final assert fails the test.
	 */
	static void waitFor(BooleanSupplier done) throws Exception {
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(30);
			shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		assertTrue(done.getAsBoolean());
	}

	/**
	 * Builds a fresh view for each position with getView(i, null, list), so it reads the adapter's
	 * data and not what the screen happens to show.
	 */
	List<String> rows() {
		ListView list = activity.findViewById(R.id.additem_list);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			rows.add(text(list.getAdapter().getView(i, null, list).findViewById(R.id.txt_from)));
		return rows;
	}

	static String text(View view) {
		return ((TextView) view).getText().toString();
	}

	String text(int id) {
		return text(activity.findViewById(id));
	}

	void tap(int id) {
		activity.findViewById(id).performClick();
	}

	boolean shown(int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	String mygame() {
		return activity.getSharedPreferences("sharedata", Context.MODE_PRIVATE).getString("mygame", null);
	}

	@Test
	public void serverListOnStart() throws Exception {
		writeIni(1, SERVERS);
		open("", "");
		assertEquals("江南传奇 - 1.0.4", text(R.id.txt_title));
		// The three ini servers come first, followed by the cache row last.
		assertEquals(Arrays.asList("江南一区", "江南二区", "江南三区", "已缓存: 0M"), rows());
		assertEquals(0xffffffff, ((TextView) activity.findViewById(R.id.txt_gamehall)).getCurrentTextColor());
		assertEquals("游戏充值", text(R.id.txt_gamepay));
		assertTrue(shown(R.id.additem_list));
		for (int id : new int[] { R.id.gamelogo_list, R.id.gamepay_list, R.id.gamepay_qqqianbao, R.id.gamepay_zhifubao })
			assertFalse(shown(id));
	}

	@Test
	public void iniSectionsKeysAndMissingIni() throws Exception {
		// Only [androidlist] entries become rows; the [pclist] line after the next section header
		// is skipped.
		writeIni(0, "1=江南一区:1\r\n[pclist]\r\n1=电脑一区:7\r\n");
		open("", "");
		assertEquals(Arrays.asList("江南一区", "已缓存: 0M"), rows());
		assertEquals("游戏公告", text(R.id.txt_gamepay));
		assertEquals("http://127.0.0.1/home/", MainActivity.website);

		// With the ini gone the server answers 404, which gives the 请求失败 toast and leaves the old
		// rows in place.
		new File(site, "games/江南传奇.ini").delete();
		tap(R.id.img_logo);
		waitFor(() -> ShadowToast.showedToast("请求失败"));
		assertEquals(Arrays.asList("江南一区", "已缓存: 0M"), rows());

		// 连不上盒子之后, 刷新还能再用
		MainActivity.boxwebsite = "http://127.0.0.1:1";
		tap(R.id.img_logo);
		// Gives the refused connection time to fail before the address is put back.
		Thread.sleep(500);
		MainActivity.boxwebsite = "http://127.0.0.1";
		writeIni(1, SERVERS);
		// The logo is tapped in every round, so the wait ends as soon as one refresh after the
		// failure brings back all four rows.
		waitFor(() -> {
			tap(R.id.img_logo);
			return rows().size() == 4;
		});
	}

	@Test
	public void logoRefreshesTheList() throws Exception {
		writeIni(1, "1=江南一区:1\r\n");
		open("", "");
		writeIni(1, SERVERS);
		tap(R.id.img_logo);
		waitFor(() -> rows().size() == 4);
		assertEquals("江南三区", rows().get(2));
	}

	@Test
	public void gameHallTabListsTheServers() throws Exception {
		writeIni(1, SERVERS);
		// The game hall tab lists every ini server, whatever mygame holds.
		open("", "江南传奇:2");
		tap(R.id.d_gamehall);
		assertEquals(Arrays.asList("江南一区", "江南二区", "江南三区", "已缓存: 0M"), rows());
	}

	@Test
	public void myGameTabListsRecentServersAndDropsOtherGames() throws Exception {
		writeIni(1, SERVERS);
		// Recent servers keep their stored order, and entries of other games are both left out of
		// the list and removed from the saved string.
		open("", "江南传奇:3,别的游戏:5,江南传奇:1");
		tap(R.id.d_gamehall);
		tap(R.id.d_mygame);
		assertEquals(Arrays.asList("江南三区", "江南一区", "已缓存: 0M"), rows());
		assertEquals("江南传奇:3,江南传奇:1", mygame());
	}

	@Test
	public void enteringAServerOpensTheGameAndPutsItFirst() throws Exception {
		writeIni(1, SERVERS);
		open("玩家", "江南传奇:1");
		tap(R.id.d_gamehall);
		ListView list = activity.findViewById(R.id.additem_list);

		// Position 1 is 江南二区: its entry moves to the front of mygame, and the game opens with a
		// URL built from packsite, the account and server 2.
		list.performItemClick(null, 1, 1);
		assertEquals("江南传奇:2,江南传奇:1", mygame());
		Intent game = shadowOf(activity).getNextStartedActivity();
		assertEquals(AppActivity.class.getName(), game.getComponent().getClassName());
		String url = "http://127.0.0.1/pack/?&account='玩家'&server=2&key='KEY_PLACEHOLDER'";
		assertEquals(url, game.getStringExtra("url"));
		AppActivity app = Robolectric.buildActivity(AppActivity.class, game).setup().get();
		// AppActivity's content view holds only the WebView it made, so child 0 is that WebView.
		WebView web = (WebView) ((ViewGroup) app.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(url, shadowOf(web).getLastLoadedUrl());

		// An entry already in mygame is moved, not added a second time.
		list.performItemClick(null, 0, 0);
		assertEquals("江南传奇:1,江南传奇:2", mygame());
		// Consumes this start so the null check below sees only what the cache row starts;
		// position 3 is the cache row, and it opens nothing.
		shadowOf(activity).getNextStartedActivity();

		list.performItemClick(null, 3, 3);
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void announcementShowsTheLogoSite() throws Exception {
		writeIni(0, SERVERS);
		open("", "");
		tap(R.id.d_gamepay);
		assertTrue(shown(R.id.gamelogo_list));
		assertFalse(shown(R.id.additem_list));
		// With showpay=0 the pay tab becomes the announcement panel, which loads logosite.
		assertEquals("http://127.0.0.1/logo/", shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl());
	}

	void openPay(String account, double balance, String mygame) throws Exception {
		writeIni(1, SERVERS);
		// Set before open so the first balance query already returns it; the label shows Java's
		// double text, so 10 reads as 10.0.
		box.setBalance(account, balance);
		open(account, mygame);
		tap(R.id.d_gamepay);
		waitFor(() -> text(R.id.txt_zhanghuyue).equals("我的账户余额: " + balance + " 元"));
	}

	void pay(String amount) {
		((EditText) activity.findViewById(R.id.input_chongzhijine)).setText(amount);
		tap(R.id.btn_quding);
	}

	@Test
	public void payPanelShowsAccountServersAndLiveBalance() throws Exception {
		openPay("p7", 12.5, "江南传奇:3,江南传奇:1");
		assertTrue(shown(R.id.gamepay_list));
		assertTrue(shown(R.id.imgmax_chongzhitishi));
		assertEquals("我的账号: p7", text(R.id.txt_zhanghao));
		Spinner spinner = activity.findViewById(R.id.spinner_chongzhiyouxi);
		// The spinner holds only the recent servers from mygame, in stored order.
		assertEquals(2, spinner.getCount());
		assertEquals("江南三区", spinner.getItemAtPosition(0));
		// For a balance of 12.5 the amount field starts at 12.
		assertEquals("12", text(R.id.input_chongzhijine));

		// Changed on the server side only; the label follows without any tap, so the panel keeps
		// asking for the balance.
		box.setBalance("p7", 20);
		waitFor(() -> text(R.id.txt_zhanghuyue).equals("我的账户余额: 20.0 元"));
		tap(R.id.imgmax_chongzhitishi);
		assertFalse(shown(R.id.imgmax_chongzhitishi));
		assertFalse(shown(R.id.txt_chongzhitishi1));
	}

	@Test
	public void payMovesBalanceIntoTheGame() throws Exception {
		openPay("p8", 10, "江南传奇:2");
		// Pays 4 out of 10: the progress toast comes before the success toast, and the balance
		// then reads 6.0.
		pay("4");
		waitFor(() -> ShadowToast.showedToast("充值成功"));
		assertTrue(ShadowToast.showedToast("正在充值到游戏, 请等待..."));
		waitFor(() -> text(R.id.txt_zhanghuyue).equals("我的账户余额: 6.0 元"));
	}

	@Test
	public void payIsCheckedBeforeItIsSent() throws Exception {
		openPay("p9", 10, "江南传奇:2");
		// These toasts are read straight after each tap, so the checks run during the tap itself,
		// before any request is sent.
		pay("");
		assertEquals("请输入充值金额", ShadowToast.getTextOfLatestToast());
		pay("0");
		assertEquals("请输入充值金额", ShadowToast.getTextOfLatestToast());
		pay("11");
		assertEquals("余额不足, 请先充值", ShadowToast.getTextOfLatestToast());

		// An empty mygame leaves no server to pick, so the game name check refuses the payment.
		openPay("p10", 10, "");
		pay("5");
		assertEquals("游戏名称不能为空", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void serverRefusalShowsItsMessage() throws Exception {
		openPay("p11", 10, "江南传奇:1");
		// The screen still shows 10 while the server holds 1, so the local check passes and the
		// server's errormsg becomes the toast. The progress toast appears only after paytogame
		// succeeds.
		box.setBalance("p11", 1);
		pay("5");
		waitFor(() -> "账户余额不足".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(ShadowToast.showedToast("正在充值到游戏, 请等待..."));
	}

	@Test
	public void topUpWaysShowTheirCodeAndCopyTheAccount() throws Exception {
		writeIni(1, SERVERS);
		open("", "");
		tap(R.id.d_gamepay);
		// Each row holds the tab image, its panel, the close image, the account field, and the
		// string resource that field copies.
		int[][] ways = { { R.id.img_qqqianbao, R.id.gamepay_qqqianbao, R.id.imgmax_qqqianbao, R.id.input_qqzhanghao, R.string.qqzhanghao },
				{ R.id.img_zhifubao, R.id.gamepay_zhifubao, R.id.imgmax_zhifubao, R.id.input_zhifubaozhanghao, R.string.zhifubaozhanghao } };
		ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		for (int[] way : ways) {
			tap(way[0]);
			assertTrue(shown(way[1]));
			assertFalse(shown(R.id.gamepay_list));
			// Tapping the account field copies that string resource to the clipboard and confirms
			// with a toast.
			tap(way[3]);
			assertEquals(activity.getString(way[4]), clipboard.getText().toString());
			assertEquals("已复制到剪贴板", ShadowToast.getTextOfLatestToast());
			tap(way[2]);
			assertTrue(shown(R.id.gamepay_list));
			assertFalse(shown(way[1]));
		}
	}

	@Test
	public void homePageOpensTheWebsite() throws Exception {
		writeIni(1, SERVERS);
		open("", "");
		tap(R.id.btn_homepage);
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://127.0.0.1/home/", view.getDataString());
	}

	@Test
	public void clearCacheEmptiesTheFoldersAndReloads() throws Exception {
		File sdcard = new File("/sdcard");
		// Only a /sdcard that this test made is removed afterwards.
		boolean made = !sdcard.exists();
		File data = new File("/sdcard/fly3d/data/");
		File boxdir = new File(android.os.Environment.getExternalStorageDirectory(), "fly3dbox/");
		try {
			data.mkdirs();
			try (RandomAccessFile f = new RandomAccessFile(new File(data, "map.dat"), "rw")) {
				// A 2 MiB file under /sdcard/fly3d/data makes the cache row read 2M.
				f.setLength(2 * 1024 * 1024);
			}
			writeIni(1, "1=江南一区:1\r\n");
			open("", "");
			new File(boxdir, "old.apk").createNewFile();
			assertEquals("已缓存: 2M", rows().get(1));

			writeIni(1, SERVERS);
			ListView list = activity.findViewById(R.id.additem_list);
			// Clicking the button of the cache row (position 1, after the single server) empties
			// both fly3d/data and fly3dbox and sets the row to 0M at once. The refresh that
			// follows then picks up the three-server ini.
			list.getAdapter().getView(1, null, list).findViewById(R.id.btn_clearcache).performClick();
			assertEquals(0, data.list().length);
			assertEquals(0, boxdir.list().length);
			assertEquals("已缓存: 0M", rows().get(1));
			waitFor(() -> rows().size() == 4);
		} finally {
			if (made)
				Runtime.getRuntime().exec(new String[] { "rm", "-rf", "/sdcard" }).waitFor();
		}
	}

	@Test
	public void backKeyClosesOnlyOnASecondPressWithinTwoSeconds() throws Exception {
		writeIni(1, SERVERS);
		open("", "");
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		activity.dispatchKeyEvent(back);
		assertEquals("再按一次返回键退出", ShadowToast.getTextOfLatestToast());
		// 2.1 s of looper time goes past the two-second window, so the next press counts as a
		// first press again and only warns.
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2100));
		activity.dispatchKeyEvent(back);
		assertFalse(activity.isFinishing());
		assertEquals(3, ShadowToast.shownToastCount()); // 刷新成功 and two warnings
		// A press within the window of the previous press finishes the activity.
		activity.dispatchKeyEvent(back);
		assertTrue(activity.isFinishing());
	}
}
