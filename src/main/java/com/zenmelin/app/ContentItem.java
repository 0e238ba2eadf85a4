/*
 * Plain holder with no checks: a new item has null text and a from_icon of 0, which matches none
 * of the row kinds.
 */
package com.zenmelin.app;

// 列表中的一行: from 为显示的文字, from_icon 为行的种类 (-1 缓存, -2 最近玩过的服务器, -3 游戏大厅的服务器)
public class ContentItem {

	private String from;
	private int from_icon;

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public int getFrom_icon() {
		return from_icon;
	}

	public void setFrom_icon(int from_icon) {
		this.from_icon = from_icon;
	}
}
