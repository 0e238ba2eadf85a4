// Stand-in for the box web site and its pay API (the game operator's server and billing), which can't be had here.
// 盒子网站及其充值接口的替身: 网站在 sitePort 上送出 <site>/games/<游戏名>.ini (没有则 404),
// 充值接口在 apiPort 上的 /api*admin:php (checkrmb, paytogame, checkpay), 回答 JSON.
// 每个账号的余额都是 0 (未付费), 除非测试自己调用 setBalance; 不做登录, 不收真钱.
package box;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class BoxServer {

	private final File site;
	private final Map<String, Double> balances = new HashMap<String, Double>();
	private final Set<String> pays = new HashSet<String>();

	public BoxServer(File site, int sitePort, int apiPort) throws IOException {
		this.site = site;
		listen(sitePort, true);
		listen(apiPort, false);
	}

	public synchronized void setBalance(String account, double rmb) {
		balances.put(account, rmb);
	}

	private void listen(int port, final boolean isSite) throws IOException {
		final ServerSocket server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
		Thread thread = new Thread() {
			@Override
			public void run() {
				while (true) {
					try (Socket socket = server.accept()) {
						handle(socket, isSite);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		};
		thread.setDaemon(true);
		thread.start();
	}

	private void handle(Socket socket, boolean isSite) throws IOException {
		socket.setSoTimeout(5000);
		InputStream in = socket.getInputStream();
		String[] request = readLine(in).split(" ");
		int length = 0;
		for (String header = readLine(in); header.length() > 0; header = readLine(in)) {
			if (header.toLowerCase().startsWith("content-length:"))
				length = Integer.parseInt(header.substring(15).trim());
		}
		in.readNBytes(length);

		String target = request[1];
		int q = target.indexOf('?');
		String path = decode(q == -1 ? target : target.substring(0, q));
		Map<String, String> query = new HashMap<String, String>();
		if (q != -1) {
			for (String pair : target.substring(q + 1).split("&")) {
				int e = pair.indexOf('=');
				if (e != -1)
					query.put(decode(pair.substring(0, e)), decode(pair.substring(e + 1)));
			}
		}

		int status = 200;
		byte[] body = null;
		if (isSite && path.matches("/games/[^/]+\\.ini")) {
			File file = new File(site, path.substring(1));
			if (file.isFile())
				body = Files.readAllBytes(file.toPath());
		} else if (!isSite && path.equals("/api*admin:php")) {
			body = api(query).getBytes(StandardCharsets.UTF_8);
		}
		if (body == null) {
			status = 404;
			body = "not found".getBytes(StandardCharsets.UTF_8);
		}

		OutputStream out = socket.getOutputStream();
		out.write(("HTTP/1.1 " + status + (status == 200 ? " OK" : " Not Found") + "\r\nContent-Length: " + body.length
				+ "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
		out.write(body);
		out.flush();
	}

	// 充值接口: 每个回答都来自账号的余额和已记录的充值
	private synchronized String api(Map<String, String> query) {
		String account = query.getOrDefault("account", "");
		if (account.length() == 0)
			return error("账号不能为空");
		double rmb = balances.getOrDefault(account, 0.0);
		String pay = account + "\n" + query.get("game") + "\n" + query.get("server");

		switch (query.getOrDefault("method", "")) {
		case "checkrmb":
			return "{\"result\":0,\"rmb\":" + rmb + "}";
		case "paytogame":
			int amount = Integer.parseInt(query.get("rmb"));
			if (amount > rmb)
				return error("账户余额不足");
			balances.put(account, rmb - amount);
			pays.add(pay);
			return "{\"result\":0}";
		case "checkpay":
			return pays.contains(pay) ? "{\"result\":0}" : error("充值尚未到账");
		default:
			return error("未知的方法");
		}
	}

	private static String error(String message) {
		return "{\"result\":1,\"errormsg\":\"" + message + "\"}";
	}

	// 请求行按字节读入; 原样的 UTF-8 和 %XX 都解码
	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		for (int c = in.read(); c != -1 && c != '\n'; c = in.read()) {
			if (c != '\r')
				line.write(c);
		}
		return new String(line.toByteArray(), StandardCharsets.ISO_8859_1);
	}

	private static String decode(String text) {
		byte[] raw = text.getBytes(StandardCharsets.ISO_8859_1);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < raw.length; i++) {
			if (raw[i] == '%' && i + 2 < raw.length) {
				out.write(Integer.parseInt(text.substring(i + 1, i + 3), 16));
				i += 2;
			} else {
				out.write(raw[i] == '+' ? ' ' : raw[i]);
			}
		}
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}
}
