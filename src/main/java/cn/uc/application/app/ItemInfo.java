package cn.uc.application.app;

/**
 * Plain holder for one list item; every field is public and starts unset.
 */
public final class ItemInfo {

	/**
	 * 项目标题
	 * */
	public String title = null;

	/**
	 * 项目摘要
	 * */
	public String summary = null;

	/**
	 * 项目作者
	 * */
	public String author = null;

	/**
	 * 项目链接资源
	 * */
	public String link = null;

	/**
	 * 项目图标
	 * */
	public byte[] iconBytes = null;

	/**
	 * 项目分类
	 * */
	public String category = null;

	/**
	 * 项目来源
	 * */
	public String source = null;

	/**
	 * 图标下方字符
	 * */
	public String tagText = null;

	/**
	 * 项目类型标志位
	 * */
	public int flags = 0;

	/**
	 * 项目在列表中的序号
	 * */
	public int rank = 0;

	/**
	 * 项目父结点
	 * */
	public cn.uc.platform.ItemGroup owner = null;

	/**
	 * 项目已下载数目
	 * */
	public int count = 0;

	/**
	 * 阅读位置
	 */
	public int position = 0;

	/**
	 * 项目时间戳
	 */
	public long timestamp = 0;

	/**
	 * 播放长度
	 */
	public int duration = 0;

	/**
	 * 播放偏移
	 */
	public int offset = 0;

	/**
	 * Starts at 1, unlike the other numeric fields, which start at zero.
	 */
	public byte kind = 1;

	/**
	 * Starts at -1, unlike the other numeric fields, which start at zero.
	 */
	public byte priority = -1;

	/**
	 * 项目关联对象
	 * */
	public Object payload = null;

	public ItemInfo() {
	}
}
