/*
 * Plain holder for one download item: request data (url, referer, extra, POST bytes), where the
 * file is saved, and progress counters. All fields are public and filled by callers; strings and
 * counters start null or zero, flags starts at 1 and state at -1.
 */
package cn.uc.application.app;

public final class ItemInfo {

	/**
	 * 下载地址
	 * */
	public String url = null;

	/**
	 * 来源页面地址
	 * */
	public String referer = null;

	/**
	 * 附加请求信息
	 * */
	public String extra = null;

	/**
	 * 建议的文件名
	 * */
	public String nameHint = null;

	/**
	 * POST 请求数据
	 * */
	public byte[] postData = null;

	/**
	 * 保存的文件名
	 * */
	public String fileName = null;

	/**
	 * 保存的目录
	 * */
	public String directory = null;

	/**
	 * 内容类型
	 * */
	public String contentType = null;

	/**
	 * 文件总大小
	 * */
	public int totalSize = 0;

	/**
	 * 项目在列表中的序号
	 * */
	public int id = 0;

	/**
	 * 项目文件
	 * */
	public cn.uc.platform.FileHandle file = null;

	/**
	 * 项目已下载数目
	 * */
	public int downloaded = 0;

	/**
	 * 下载速度
	 */
	public int speed = 0;

	/**
	 * 开始时间
	 */
	public long startTime = 0;

	/**
	 * 剩余时间
	 */
	public int remainingSeconds = 0;

	/**
	 * 本次下载字节数
	 */
	public int sessionBytes = 0;

	public byte flags = 1;

	public byte state = -1;

	/**
	 * 项目关联对象
	 * */
	public Object task = null;

	public ItemInfo() {
	}
}
