/*
 * Keeps a table of navi entries that are refreshed from the network, and turns their contents into
 * sidebar pages, rotating ads, search and share choices, broadcast messages, settings and per-host
 * URL parameters. tryUpdateTimed picks the most overdue entry and hands a request to appHost.
 * syncNavis then parses each known key against a schema tree built with newNode and applies the
 * result to the shared AppContext, AppResources and static fields. The binary report builders
 * write TreeNode trees with StreamSource, most of them behind a 16-byte header. restore must run
 * before load, prepare creates navis, and the static parameter tables need initParams before use.
 */
package cn.uc.application.data;

import cn.uc.application.app.AppResources;
import cn.uc.application.app.QuickLinkStore;
import cn.uc.application.app.StringTable;
import cn.uc.application.app.TaskThread;
import cn.uc.application.app.TreeNode;
import cn.uc.application.input.AppContext;
import cn.uc.application.input.ItemPainter;
import cn.uc.application.input.UiTimer;
import cn.uc.engine.codec.CodecHandler;
import cn.uc.engine.codec.CodecTimer;
import cn.uc.html.Document;
import cn.uc.html.LayoutNode;
import cn.uc.html.ResourceResolver;
import cn.uc.html.StreamSource;
import cn.uc.html.SizeTable;
import cn.uc.engine.render.RenderHandler;
import cn.uc.net.NetTimer;
import cn.uc.platform.GraphicsContext;
import cn.uc.platform.ActionCommand;
import cn.uc.platform.Platform;
import cn.uc.storage.StorageState;
import cn.uc.util.UrlUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import lib.AlertType;

import unnamed.Static;

/**
 * Instance members work on one host's navi table, ads, sidebar and messages; static members hold
 * the cached host levels, the URL parameter tables and the report builders.
 */
public class NaviManager {

	/**
	 * Sent as field 3 of buildReport, and only when non-empty.
	 */
	public static String referUrl;
	/**
	 * Sent in buildReport and buildStatsReport when non-empty, and registered as the built-in "cp"
	 * URL parameter.
	 */
	public static String cpCode;
	/**
	 * The value 1 adds the RenderHandler timing pairs to buildStatsReport.
	 */
	public static byte statsEnabled;

	/**
	 * {key, label} pairs of the entries that tryUpdateTimed marked as fetched; buildReport sends
	 * them once and then clears the list.
	 */
	private Vector pendingEntries;
	/**
	 * {key, Long fetch time} pairs queued by restore; load applies them to navis and then sets
	 * this field to null.
	 */
	private Vector storedEntries;

	/**
	 * One-shot address: the next due tryUpdateTimed fetches it instead of choosing an entry, then
	 * clears it.
	 */
	public String nextUrl;
	/**
	 * Default navi address; load and setDefaultUrl keep it in step with the address of the
	 * default_us entry.
	 */
	public static String defaultUrl;
	/**
	 * Time of the last request that was started; tryUpdateTimed waits 600000 ms after it.
	 */
	private long lastFetchTime;
	/**
	 * False while tryUpdateTimed is running, so a nested call returns false at once.
	 */
	private boolean idle;

	/**
	 * Set from the csi_prefix setting in sl_uc_param.
	 */
	public static String csiPrefix;
	/**
	 * Set from csi_maxad, capped at 5.
	 */
	public static byte csiMaxAd;
	private AppContext appHost;
	public Hashtable navis;

	public static int downloadSafeFlag;
	public static String adviseMenu;
	public static TreeNode stashedNode;
	public static long lastSyncTime;

	/**
	 * Values of field 5 from the synced iu_url_input entries, in list order; applySync edits it
	 * together with the stored chain.
	 */
	public Vector sidebarItems;
	/**
	 * Four input counters; countInput and counterOf map the input types onto them.
	 */
	public int[] counters;
	/**
	 * Ad slots as {Integer slot index, Byte next index, Vector ads}, where each ad is {text, link,
	 * name, image bytes, decoded Image or null}; null when no slot was parsed.
	 */
	private Vector adSlots;

	/**
	 * Ads shown before this time rotate at their next refreshSlot check.
	 */
	private long lastTouchTime;
	/**
	 * How long one ad stays on screen before refreshSlot rotates it.
	 */
	private int adCacheMillis;
	/**
	 * Bundled navi data used as a fallback while a sync runs; syncNavis resets it to null when it
	 * finishes.
	 */
	private Hashtable cachedNavis;

	public static boolean helpPending;
	public static String helpVersion;
	public static String localSchemes;
	/**
	 * The three built-in domains first, then any domains from the sidebar_domain setting.
	 */
	private static String[] trustedDomains;

	public static String acceptMark;
	/**
	 * Integer host hash mapped to a 9-byte entry; putSafeEntry defines the layout.
	 */
	private static Hashtable safeCache;
	/**
	 * Lifetime of a cached host level in milliseconds; 0 disables the checks in needsSafeCheck.
	 */
	public static long cacheTtl;
	/**
	 * Four server addresses (process, pre-scan, report, evaluate); readUCParams may replace each
	 * of them.
	 */
	public static String[] safeServerUrls;
	/**
	 * Start of the current one-hour window that limits needsSafeCheck.
	 */
	private static long rateWindowStart;
	public static byte rateCount;
	public static byte hitCount;

	/**
	 * Pending broadcast messages, at most one per id; applyBcMsg creates the list.
	 */
	private Vector messageQueue;

	/**
	 * Start-search items as {name, url, Image}, filled by loadSearchNodes with kind 0.
	 */
	public Vector searchItems;
	/**
	 * Name of the selected search item, which findCurrent matches against field 0.
	 */
	public String currentKey;
	private static String weiboIndex;
	public static String snsPostUrl;
	public static String snsAccountUrl;

	/**
	 * Share choices as {name, url, icon bytes}, filled by loadSearchNodes with kind 1; the share
	 * forms need it to be non-null.
	 */
	private Vector shareTypes;
	/**
	 * Position of the radio button that buildShareForm checks.
	 */
	public byte selectedType;

	private static String[] safeSuffixes;
	private static String[] safeExceptions;
	private static String wildcard;
	private static String ucTag;
	private static String cdTag;
	private static String[] wildcardList;
	private static String paramKeyOrder;
	private static byte paramSlotsUsed;
	/**
	 * Keys of paramValues in slot order, stored as "xx~" triplets so that slotIn can turn an
	 * offset into a slot.
	 */
	private static StringBuffer paramIndex;
	/**
	 * One String[] per slot: the value, followed by the domains the value may be sent to.
	 */
	private static Vector paramValues;
	/**
	 * Per-byte XOR mask for applyEncodedParam, cycled every four bytes.
	 */
	private static int[] xorKey;

	/**
	 * Class object cached by loadBundledNavi so that the lookup by name runs once.
	 */
	private static Class ownerClass;

	static {
		// Static.regClass(9) runs first, then cinitclone assigns every static default.
		Static.regClass(9);
		cinitclone();
	}

	/**
	 * Only appHost comes from the caller. navis stays null until prepare runs, and adSlots,
	 * searchItems and shareTypes stay null until syncNavis fills them.
	 */
	public NaviManager(AppContext appHost) {
		this.pendingEntries = new Vector();
		this.storedEntries = new Vector();
		this.nextUrl = null;
		this.lastFetchTime = 0;
		this.idle = true;
		this.navis = null;
		this.sidebarItems = new Vector();
		this.counters = new int[4];
		this.adSlots = null;
		this.lastTouchTime = 0;
		// 60000 ms: an ad stays up for one minute unless a rotation is forced.
		this.adCacheMillis = 60000;

		this.searchItems = null;

		this.shareTypes = null;
		this.selectedType = 0;

		this.appHost = appHost;
	}

	/**
	 * Applies the fetch times saved by restore, makes sure a default_us entry exists, and
	 * reconciles that entry with defaultUrl. Every error is swallowed, so a partial load leaves
	 * the table as far as it got.
	 */
	public final void load(boolean clear) {
		try {
			this.prepare(clear);
			// storedEntries is consumed once and then set to null, so restore has to run before
			// load.
			if (this.navis != null && this.storedEntries != null) {
				int size = this.storedEntries.size();
				for (int i = 0; i < size; ++i) {
					Object[] entry = (Object[]) this.storedEntries.elementAt(i);
					String key = (String) entry[0];
					Long fetchTime = (Long) entry[1];
					// Only keys still present in navis receive their saved time; saved keys that
					// are no longer in the table are dropped.
					if (this.navis.containsKey(key))
						((TreeNode) this.navis.get(key)).children[1] = fetchTime;
				}
				this.storedEntries.removeAllElements();
				this.storedEntries = null;
			}
			// Fallback default entry. Its key field "null" marks it as a default for containsUrl
			// and tryUpdateTimed, hits 86400 gives a one-day refresh, and fetch time 0 makes it
			// due at once.
			if (this.navis != null && !this.navis.containsKey("default_us")) {
				TreeNode node = new TreeNode();
				node.key = "null";
				node.label = "null";
				node.hits = 86400;
				node.state = 0;
				node.children = new Object[] { "navi.vendor-web.example/usquery.php", new Long(0L) };
				this.navis.put("default_us", node);
			}
			if (this.navis != null && this.navis.containsKey("default_us")) {
				// A non-empty defaultUrl wins and is pushed into the table; otherwise defaultUrl
				// is taken from the table.
				if (StorageState.notEmpty(defaultUrl)) {
					this.setDefaultUrl(defaultUrl);
					return;
				}
				defaultUrl = (String) ((TreeNode) this.navis.get("default_us")).children[0];
			}
		} catch (Throwable e) {
		}
	}

	/**
	 * Creates the shared pendingUrls vector and the navis table lazily; when clear is true it also
	 * has AppResources.loadTable fill navis from storage.
	 */
	public final void prepare(boolean clear) {
		if (this.appHost.pendingUrls == null)
			this.appHost.pendingUrls = new Vector();
		if (this.navis == null)
			this.navis = new Hashtable(64);
		if (clear)
			AppResources.loadTable(this.navis);
	}

	public final void setDefaultUrl(String url) {
		if (StorageState.isEmpty(url))
			return;
		if (this.navis != null && this.navis.containsKey("default_us")) {
			TreeNode defaults = (TreeNode) this.navis.get("default_us");
			if (url.startsWith("http://"))
				url = url.substring(7);
			if (!url.equals(defaults.children[0])) {
				String oldUrl = (String) defaults.children[0];
				Enumeration e = this.navis.elements();
				while (e.hasMoreElements()) {
					TreeNode node = (TreeNode) e.nextElement();
					if (oldUrl.equals(node.children[0]))
						node.children[0] = url;
				}
			}
		}
	}

	/**
	 * Accepts 3600 to 604800 seconds (one hour to seven days) and ignores any other value. The
	 * value becomes the default entry's refresh interval, which tryUpdateTimed compares with the
	 * entry's age.
	 */
	public final void setCacheTime(int seconds) {
		if (seconds < 3600 || seconds > 604800)
			return;
		if (this.navis != null && this.navis.containsKey("default_us")) {
			TreeNode t = (TreeNode) this.navis.get("default_us");
			t.hits = seconds;
		}
	}

	/**
	 * A fetch time of -1 makes now - last larger than any interval, so default_us is due at the
	 * next tryUpdateTimed check.
	 */
	public final void markExpired() {
		if (this.navis != null && this.navis.containsKey("default_us")) {
			TreeNode t = (TreeNode) this.navis.get("default_us");
			t.children[1] = new Long(-1L);
		}
	}

	/**
	 * Writes the entry count, then the key and last fetch time of each entry; restore reads the
	 * same layout. Entry contents are not written.
	 */
	public final void save(DataOutputStream dos) {
		if (this.navis != null && dos != null)
			try {
				int size = this.navis.size();
				dos.writeInt(size);
				if (size > 0) {
					Enumeration list = this.navis.keys();
					while (list.hasMoreElements()) {
						String keyName = (String) list.nextElement();
						TreeNode node = (TreeNode) this.navis.get(keyName);
						dos.writeUTF(keyName);
						// children[1] has to hold a Long for every entry for this cast to succeed.
						dos.writeLong(((Long) node.children[1]).longValue());
					}
				}
			} catch (IOException e) {
			}
	}

	/**
	 * Queues (key, fetch time) pairs in storedEntries for load to apply. A stream that ends early
	 * keeps the pairs read so far.
	 */
	public final void restore(DataInputStream dis) {
		try {
			int size;
			if ((size = dis.readInt()) > 0) {
				for (int i = 0; i < size; ++i) {
					String key = dis.readUTF();
					long fetchTime = dis.readLong();
					this.storedEntries.addElement(new Object[] { key, new Long(fetchTime) });
				}
			}
		} catch (IOException io) {
		}
	}

	/**
	 * Keeps only default_us and the entries whose address is listed in urls. Dropped lp_navi and
	 * sl_side_bar entries keep their value, while other dropped entries have their value cleared
	 * first. The comparison uses equals, so urls must hold the same stripped strings as
	 * children[0].
	 */
	public final void prune(Vector urls) {
		if (urls == null)
			return;
		Enumeration e = this.navis.keys();
		while (e.hasMoreElements()) {
			String keyName = (String) e.nextElement();
			TreeNode item = (TreeNode) this.navis.get(keyName);
			String url = (String) item.children[0];

			boolean inKeep = false;
			if (urls != null && url != null) {
				for (int i = 0; i < urls.size(); i++) {
					if (url.equals(urls.elementAt(i))) {
						inKeep = true;
						break;
					}
				}
			}
			if (!inKeep && !"default_us".equals(keyName)) {
				if (!"lp_navi".equals(keyName) && !"sl_side_bar".equals(keyName))
					item.value = null;
				// The entry is removed by the node's own key field, not by keyName.
				this.navis.remove(item.key);
			}
		}
	}

	/**
	 * True when a default entry (key field "null"), such as the default_us node created in load,
	 * points at elemUrl; entries with other key fields are not checked.
	 */
	public final boolean containsUrl(String elemUrl) {
		if (elemUrl != null && this.navis != null) {
			Enumeration list = this.navis.elements();
			TreeNode t;
			while (list.hasMoreElements())
				if ((t = (TreeNode) list.nextElement()).key.equals("null")
						&& ((String) t.children[0]).equals(elemUrl))
					return true;
			return false;
		}
		return false;
	}

	/**
	 * Builds the periodic report: a 16-byte header followed by the encoded TreeNode body. The nine
	 * top-level slots have fixed positions. The refer, pendings and cp slots are null when there
	 * is nothing to send, and the carrier slot is null when no carrier name is known. Returns null
	 * if anything throws.
	 */
	public final byte[] buildReport() {
		try {
			// header: protocol tag, flags and reserved bytes
			ByteArrayOutputStream headerBos = new ByteArrayOutputStream();
			DataOutputStream headerDos = new DataOutputStream(headerBos);
			headerDos.writeByte(91);
			headerDos.writeBoolean(false);
			headerDos.writeBoolean(true);
			headerDos.writeByte(-58);
			// Four bytes set above plus these 12 zero bytes make up the 16-byte header.
			headerDos.write(new byte[12]);
			byte[] headerBytes = headerBos.toByteArray();
			headerBos.close();
			headerDos.close();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);
			TreeNode root = null;
			try {
				TreeNode report = new TreeNode();
				TreeNode appInfo = buildAppInfo((byte) 1);
				TreeNode systemInfo = buildSystemInfo((byte) 1);
				TreeNode referNode = null;
				TreeNode pendings = null;
				TreeNode pushNode = newNode(5, (byte) 1, (byte) 1, new Integer(AppResources.pushMode));
				TreeNode carrier = buildCarrierNode(7);
				TreeNode flagNode = newNode(9, (byte) 1, (byte) 1, new Integer(1));
				TreeNode cpNode = null;
				if (StorageState.notEmpty(referUrl))
					referNode = newNode(3, (byte) 1, (byte) 12, referUrl);
				// Pending entries are sent once: the list is cleared as soon as it has been turned
				// into nodes, so the next report does not repeat them.
				if (this.pendingEntries != null && this.pendingEntries.size() > 0) {
					pendings = buildList(4, this.pendingEntries);
					this.pendingEntries.removeAllElements();
				}
				if (StorageState.notEmpty(cpCode))
					cpNode = newNode(10, (byte) 1, (byte) 12, cpCode);
				// A one-pair list, so the network type uses the same name/value layout as the
				// pending entries.
				Vector param = new Vector(1);
				param.addElement(new Object[] { "net_type", AppResources.netType() });
				TreeNode netNode = buildList(6, param);
				param.removeAllElements();
				report.state = 14;
				report.value = new Object[] { appInfo, systemInfo, referNode, pendings, pushNode, netNode, carrier,
						flagNode, cpNode };
				root = report;
				StreamSource.write(dos, root);
			} catch (IOException e) {
			} finally {
				// Runs even when writing fails, so the node tree is released on every path.
				StorageState.releaseNode(root);
			}
			// Only the body goes through encodeBytes; the header bytes stay as written.
			byte[] reportData = StorageState.encodeBytes(bos.toByteArray());
			bos.close();
			dos.close();
			return StorageState.concat(headerBytes, reportData);
		} catch (Throwable e) {
			return null;
		}
	}

	/**
	 * Groups twelve string fields from AppContext under rows 1 to 12, with depth 2 for rows 1 to 7
	 * and depth 1 for rows 8 to 12. type becomes the group's depth: 1 in buildReport and
	 * buildSidebarNode, 2 in the other builders.
	 */
	private static TreeNode buildAppInfo(byte type) {
		TreeNode sessionNode = newNode(1, (byte) 2, (byte) 12, AppContext.sessionId);
		TreeNode fromNode = newNode(2, (byte) 2, (byte) 12, AppContext.fromCode);
		TreeNode versionNode = newNode(3, (byte) 2, (byte) 12, AppContext.version);
		TreeNode buildNode = newNode(4, (byte) 2, (byte) 12, AppContext.buildId);
		TreeNode platformNode = newNode(5, (byte) 2, (byte) 12, AppContext.platformCode);
		TreeNode buildTagNode = newNode(6, (byte) 2, (byte) 12, "11071411");
		TreeNode channelNode = newNode(7, (byte) 2, (byte) 12, AppContext.channel);
		TreeNode productNode = newNode(8, (byte) 1, (byte) 12, AppContext.product);
		TreeNode languageNode = newNode(9, (byte) 1, (byte) 12, AppContext.language);
		TreeNode brandNode = newNode(10, (byte) 1, (byte) 12, AppContext.brandType);
		TreeNode modelNode = newNode(11, (byte) 1, (byte) 12, AppContext.brandModel);
		TreeNode productVersionNode = newNode(12, (byte) 1, (byte) 12, AppContext.productVersion);
		return newNode(1, type, (byte) 14, new Object[] { sessionNode, fromNode, versionNode, buildNode, platformNode,
				buildTagNode, channelNode, productNode, languageNode, brandNode, modelNode, productVersionNode });
	}

	/**
	 * Seven device fields under rows 1 to 7. The stored network type is sent as a string, and as
	 * "-1" when its record cannot be read.
	 */
	private static TreeNode buildSystemInfo(byte type) {
		int netType = -1;
		try {
			netType = AppResources.readRecordInt(AppResources.keys[2]);
		} catch (Exception ex) {
		}
		TreeNode platformNode = newNode(1, (byte) 1, (byte) 12, Platform.getInstance().platformName);
		TreeNode modelNode = newNode(2, (byte) 1, (byte) 12, AppContext.modelInfo);
		TreeNode widthNode = newNode(3, (byte) 1, (byte) 1, new Integer(AppContext.screenWidth));
		TreeNode heightNode = newNode(4, (byte) 1, (byte) 1, new Integer(AppContext.screenHeight));
		TreeNode versionNode = newNode(5, (byte) 1, (byte) 12, Platform.getInstance().platformVersion);
		TreeNode vendorNode = newNode(6, (byte) 1, (byte) 12, Platform.getInstance().platformVendor);
		TreeNode netNode = newNode(7, (byte) 1, (byte) 12, String.valueOf(netType));
		return newNode(2, type, (byte) 14, new Object[] { platformNode, modelNode, widthNode, heightNode, versionNode,
				vendorNode, netNode });
	}

	/**
	 * Chains one string node per name behind tail, using lastChild as the next-sibling link; tail
	 * itself stays as the empty first node of the chain.
	 */
	private static void appendNodes(Enumeration names, TreeNode tail) {
		while (names.hasMoreElements()) {
			TreeNode node = newNode(6, (byte) 3, (byte) 12, names.nextElement());
			tail.lastChild = node;
			tail = node;
		}
	}

	/**
	 * Every schema and report node in this class is made here. row is the field number, truncated
	 * to a byte. In the shown uses, state 1 goes with Integer values, 12 with strings, 13 with
	 * byte arrays and 14 with arrays of child nodes.
	 */
	public static TreeNode newNode(int row, byte depth, byte state, Object value) {
		TreeNode t = new TreeNode();
		t.row = (byte) row;
		t.depth = depth;
		t.state = state;
		t.value = value;
		return t;
	}

	/**
	 * Returns null unless a carrier name is known. The code, MNC and MCC fields are added only
	 * when present, so missing ones stay as null slots in the group.
	 */
	private static TreeNode buildCarrierNode(int row) {
		Platform platform = Platform.getInstance();
		TreeNode node = null;
		if (StorageState.notEmpty(platform.carrierName)) {
			TreeNode codeNode = null;
			TreeNode mncNode = null;
			TreeNode mccNode = null;
			TreeNode nameNode = newNode(1, (byte) 2, (byte) 12, platform.carrierName);
			if (StorageState.notEmpty(platform.carrierCode)) {
				codeNode = newNode(2, (byte) 2, (byte) 12, platform.carrierCode);
			}
			if (StorageState.notEmpty(platform.mncHex)) {
				try {
					int mncValue;
					// mncHex is parsed in base 16, so "1F" gives 31. A negative result is clamped
					// to 0, and a parse error leaves the field out.
					if ((mncValue = Integer.parseInt(platform.mncHex, 16)) < 0) {
						mncValue = 0;
					}
					mncNode = newNode(3, (byte) 2, (byte) 1, new Integer(mncValue));
				} catch (Exception e) {
				}
			}
			if (StorageState.notEmpty(platform.mcc)) {
				// mcc is converted to an int by StorageState.parseInt and sent as an integer
				// field.
				int mccValue = StorageState.parseInt(platform.mcc);
				mccNode = newNode(4, (byte) 1, (byte) 1, new Integer(mccValue));
			}
			node = newNode(row, (byte) 1, (byte) 14, new Object[] { nameNode, codeNode, mncNode, mccNode });
		}
		return node;
	}

	/**
	 * Turns a vector of {name, value} arrays into a chain of groups linked by lastChild, each
	 * group with the given row and two fields. Returns null for an empty vector. Example: two
	 * pairs with row 4 give head followed by a second node, both with row 4.
	 */
	private static TreeNode buildList(int row, Vector items) {
		TreeNode prev = null;
		TreeNode head = null;
		int size = items.size();
		for (int i = 0; i < size; i++) {
			TreeNode t = new TreeNode();
			// The first node becomes both head and prev; every later node is linked after prev.
			if (prev == null) {
				prev = t;
				head = t;
			}
			t.row = (byte) row;
			t.depth = 3;
			t.state = 14;
			Object[] params = (Object[]) items.elementAt(i);
			TreeNode nameNode = newNode(1, (byte) 2, (byte) 12, params[0]);
			TreeNode valueNode = newNode(2, (byte) 2, (byte) 12, params[1]);
			t.value = new Object[] { nameNode, valueNode };
			if (i > 0) {
				prev.lastChild = t;
				prev = t;
			}
		}
		return head;
	}

	/**
	 * Schema for page payloads: field 1 holds byte data and field 2 holds a repeated group of four
	 * fields. The values are null because the tree only describes the layout for
	 * StreamSource.parse, parseFirst and parseCached. renderNavi later reads child 0 of the parsed
	 * result as the page bytes.
	 */
	public static TreeNode buildQueryNode() {
		TreeNode t = new TreeNode();
		TreeNode r1 = newNode(1, (byte) 2, (byte) 12, null);
		TreeNode r2 = newNode(2, (byte) 2, (byte) 13, null);
		TreeNode r3 = newNode(3, (byte) 1, (byte) 1, null);
		TreeNode r4 = newNode(4, (byte) 1, (byte) 1, null);
		TreeNode reqParam = newNode(1, (byte) 2, (byte) 13, null);
		TreeNode params = newNode(2, (byte) 3, (byte) 14, new Object[] { r1, r2, r3, r4 });
		t.state = 14;
		t.value = new Object[] { reqParam, params };
		return t;
	}

	/**
	 * Schema with an eight-field first group, five single fields and a three-field group in field
	 * 8.
	 */
	public static TreeNode buildStatsNode() {
		TreeNode t = new TreeNode();
		TreeNode a0 = newNode(1, (byte) 2, (byte) 12, null);
		TreeNode b0 = newNode(2, (byte) 2, (byte) 12, null);
		TreeNode c0 = newNode(3, (byte) 2, (byte) 1, null);
		TreeNode d0 = newNode(4, (byte) 2, (byte) 1, null);
		TreeNode e0 = newNode(5, (byte) 2, (byte) 1, null);
		TreeNode f0 = newNode(6, (byte) 2, (byte) 1, null);
		TreeNode g0 = newNode(7, (byte) 1, (byte) 12, null);
		TreeNode h0 = newNode(8, (byte) 1, (byte) 13, null);
		TreeNode agent = newNode(1, (byte) 3, (byte) 14, new Object[] { a0, b0, c0, d0, e0, f0, g0, h0 });

		TreeNode a1 = newNode(2, (byte) 1, (byte) 12, null);
		TreeNode b1 = newNode(3, (byte) 1, (byte) 12, null);
		TreeNode c1 = newNode(4, (byte) 1, (byte) 12, null);
		TreeNode d1 = newNode(5, (byte) 1, (byte) 12, null);
		TreeNode e1 = newNode(6, (byte) 1, (byte) 12, null);
		TreeNode f1 = newNode(7, (byte) 1, (byte) 1, null);
		TreeNode h1 = newNode(1, (byte) 2, (byte) 12, null);
		TreeNode h2 = newNode(2, (byte) 1, (byte) 12, null);
		TreeNode h3 = newNode(3, (byte) 1, (byte) 12, null);
		TreeNode hits = newNode(8, (byte) 1, (byte) 14, new Object[] { h1, h2, h3 });

		t.state = 14;
		t.value = new Object[] { agent, a1, b1, c1, d1, e1, f1, hits };
		return t;
	}

	/**
	 * Schema with one repeated four-field group: two strings followed by two integers.
	 */
	public static TreeNode buildNetNode() {
		TreeNode t = new TreeNode();
		TreeNode a0 = newNode(1, (byte) 2, (byte) 12, null);
		TreeNode b0 = newNode(2, (byte) 2, (byte) 12, null);
		TreeNode c0 = newNode(3, (byte) 1, (byte) 1, null);
		TreeNode d0 = newNode(4, (byte) 1, (byte) 1, null);
		TreeNode nets = newNode(1, (byte) 3, (byte) 14, new Object[] { a0, b0, c0, d0 });
		t.state = 14;
		t.value = new Object[] { nets };
		return t;
	}

	/**
	 * Schema for list entries with name, url, image bytes and a position integer.
	 * loadSidebarImages, loadSearchNodes and readSidebar read children 0 to 3 of each item in this
	 * order.
	 */
	private static TreeNode buildTitleNode() {
		TreeNode t = new TreeNode();
		TreeNode name = newNode(1, (byte) 2, (byte) 12, null);
		TreeNode url = newNode(2, (byte) 2, (byte) 12, null);
		TreeNode img = newNode(3, (byte) 2, (byte) 13, null);
		TreeNode pos = newNode(4, (byte) 1, (byte) 1, null);
		TreeNode title = newNode(1, (byte) 3, (byte) 14, new Object[] { name, url, img, pos });
		t.state = 14;
		t.value = new Object[] { title };
		return t;
	}

	public final void render(Document page, TreeNode node) {
		this.renderNavi(page, node);
	}

	/**
	 * Builds page content from a parsed payload. Child 0 must hold the page bytes and child 1 is
	 * handed to setRoot. An error is swallowed and leaves the page as far as it was built.
	 */
	private void renderNavi(Document page, TreeNode node) {
		if (page == null || node == null)
			return;
		page.setMode(2, 4);
		TreeNode data = StreamSource.child(node, 0);
		TreeNode cookieServerUrl = StreamSource.child(node, 1);
		try {
			byte[] response = (byte[]) data.value;
			ByteArrayInputStream bis = new ByteArrayInputStream(response);
			NetTimer counter = new NetTimer(bis);
			DataInputStream dis = new DataInputStream(bis);
			StreamSource parser = new StreamSource(this.appHost, this.appHost.mainWindow(), page, dis, counter, 2);
			parser.setRoot(cookieServerUrl, null);
			parser.build();
			parser.finish();
		} catch (Exception e) {
		}
	}

	/**
	 * Builds a four-field group: field 1 a string, field 2 an Integer, field 3 and field 4
	 * strings. buildEntry passes {url, count, category, extra}, so values must have at least four
	 * elements.
	 */
	private static TreeNode newNodeGroup(int row, byte depth, Object[] values) {
		TreeNode t = new TreeNode();
		TreeNode name = newNode(1, (byte) 2, (byte) 12, values[0]);
		TreeNode url = newNode(2, (byte) 2, (byte) 1, values[1]);
		TreeNode image = newNode(3, (byte) 2, (byte) 12, values[2]);
		TreeNode cookies = newNode(4, (byte) 2, (byte) 12, values[3]);
		t.row = (byte) row;
		t.depth = depth;
		t.state = 14;
		t.value = new Object[] { name, url, image, cookies };
		return t;
	}

	/**
	 * When there is data, this chains one group per key. When there is none, it returns an empty
	 * hidden group, which gives appendEntries a slot to fill.
	 */
	private TreeNode buildNaviNode(int row, Hashtable navis) {
		if (navis != null && !navis.isEmpty()) {
			return this.buildEntries(null, null, row, (byte) 3, navis, (byte) 0);
		}
		TreeNode t = newNodeGroup(row, (byte) 3, new Object[4]);
		t.visible = false;
		return t;
	}

	/**
	 * Builds one counter group from a url key and its int[] counts; id chooses how the url and the
	 * count are split. Any other id returns null, which buildEntries skips.
	 */
	private static TreeNode buildEntry(int row, byte depth, String category, byte id, String url, int[] freq) {
		TreeNode t = null;
		switch (id) {
		case 0:
			// id 0: the plain url with its count and no extra field.
			t = newNodeGroup(row, depth, new Object[] { url, new Integer(freq[0]), category, null });
			break;
		case 1: {
			String[] parts;
			// id 1: a value of the form "a@b" is split into url a and extra b, so "x.jar@12" gives
			// url "x.jar" and extra "12". Any other shape keeps the whole url with an empty extra.
			if ((parts = StorageState.split(url, "@")) != null && parts.length == 2) {
				t = newNodeGroup(row, depth, new Object[] { parts[0], new Integer(freq[0]), category, parts[1] });
				break;
			}
			t = newNodeGroup(row, depth, new Object[] { url, new Integer(freq[0]), category, "" });
			break;
		}
		case 2: {
			// the count packs an id and a "major:minor" pair into its bytes
			byte[] b = new byte[4];
			// The bytes come from StorageState.putInt. b[1] becomes the integer field and the
			// extra reads "b[3]:b[2]", so b[0] is not sent.
			StorageState.putInt(b, 0, freq[0]);
			byte packedId = b[1];
			byte minor = b[2];
			String pair = StorageState.concat(String.valueOf(b[3]), ":", String.valueOf(minor));
			t = newNodeGroup(row, depth, new Object[] { url, new Integer(packedId), category, pair });
			break;
		}
		default:
			break;
		}
		return t;
	}

	/**
	 * Emits one group per key of navis. After each one the current count moves to freq[1] and
	 * freq[0] becomes zero, so the next report starts counting from zero. When entries is given,
	 * the new groups hang off it and null is returned; otherwise the head of the new chain is
	 * returned.
	 */
	private TreeNode buildEntries(TreeNode entries, String category, int row, byte depth, Hashtable navis, byte id) {
		if (navis == null || navis.isEmpty())
			return null;
		Enumeration keys = navis.keys();
		TreeNode ptr = entries;
		TreeNode head = null;
		while (keys.hasMoreElements()) {
			String url = (String) keys.nextElement();
			int[] freq = (int[]) navis.get(url);
			TreeNode t;
			if ((t = buildEntry(row, depth, category, id, url, freq)) != null) {
				// Only counts that produced a node are rolled over.
				freq[1] = freq[0];
				freq[0] = 0;
				if (ptr == null) {
					ptr = t;
					head = t;
					continue;
				}
				ptr.lastChild = t;
				ptr = t;
			}
		}
		return head;
	}

	/**
	 * Adds the counts of a second table to an existing chain. A hidden placeholder made by
	 * buildNaviNode without data is first filled from one key of navis, and that key is removed so
	 * it is not sent twice. The remaining keys go after the chain's tail with the head's row and
	 * depth.
	 */
	private void appendEntries(TreeNode head, String category, Hashtable navis, byte id) {
		if ((head == null) || (navis == null) || navis.isEmpty())
			return;
		if (!head.visible) {
			String url = (String) navis.keys().nextElement();
			TreeNode entry = buildEntry(5, (byte) 3, category, id, url, (int[]) navis.get(url));
			head.state = 14;
			head.value = entry.value;
			head.visible = !head.visible;
			navis.remove(url);
		}
		TreeNode cur;
		// Walks to the last node, because buildEntries links new groups after whatever node it is
		// given.
		for (cur = head; cur.lastChild != null; cur = cur.lastChild) {
		}
		this.buildEntries(cur, category, head.row, head.depth, navis, id);
	}

	/**
	 * Gathers name/value stats, per-url counters from RenderHandler.statTables and device info
	 * into an encoded body. It then wraps the body, together with session, time and fixed fields,
	 * in an envelope behind a 16-byte header. Returns new byte[1] instead of null when building
	 * fails, so callers always get an array.
	 */
	public final byte[] buildStatsReport() {
		byte[] ret = null;
		byte[] body = null;
		Vector pairs = new Vector();
		if (AppContext.telCount > 0)
			pairs.addElement(new String[] { "telcount", String.valueOf(AppContext.telCount) });
		pairs.addElement(new String[] { "tcn", Platform.isTouchScreen() ? "1" : "0" });
		if (AppContext.smsCount > 0)
			pairs.addElement(new String[] { "smscount", String.valueOf(AppContext.smsCount) });
		// pairs mixes String[] and Object[] entries; buildList reads only elements 0 and 1 of
		// each.
		pairs.addElement(new Object[] { "net_type", AppResources.netType() });
		pairs.addElement(new Object[] { "de", Platform.getInstance().deviceExtra() });
		// The timing pairs are added only when statsEnabled is 1.
		if (statsEnabled == 1) {
			int total = RenderHandler.timings[0];
			int times = RenderHandler.timings[1];
			int count;
			if ((count = RenderHandler.timings[2]) > 0) {
				int value;
				// Averages are sent in hundreds of the stored unit and are skipped when they come
				// to zero. A total of 25000 over a count of 5 gives 5000 / 100 = 50, sent as
				// wt1=50; less than 100 per count sends nothing.
				if ((value = total / count / 100) > 0)
					pairs.addElement(new String[] { "wt1", Integer.toString(value) });
				if ((value = times / count / 100) > 0)
					pairs.addElement(new String[] { "wt3", Integer.toString(value) });
				// The count is sent whenever it is positive, even when both averages rounded to
				// zero.
				pairs.addElement(new String[] { "wcount", Integer.toString(count) });
			}
			total = RenderHandler.timings[3];
			times = RenderHandler.timings[4];
			if ((count = RenderHandler.timings[5]) > 0) {
				int value;
				if ((value = total / count / 100) > 0)
					pairs.addElement(new String[] { "mt1", Integer.toString(value) });
				if ((value = times / count / 100) > 0)
					pairs.addElement(new String[] { "mt3", Integer.toString(value) });
				pairs.addElement(new String[] { "mcount", Integer.toString(count) });
			}
			// Slot 6 is sent as failconnectcount only when it is non-zero.
			if (RenderHandler.timings[6] > 0) {
				pairs.addElement(new String[] { "failconnectcount", Integer.toString(RenderHandler.timings[6]) });
			}
			// Slots 7 to 10 are packed into one custom string with no separators: a total of 900
			// over 3 gives "swt1=300swcount=3".
			int totalTime = RenderHandler.timings[7];
			int timedCount = RenderHandler.timings[8];
			StringBuffer sb = new StringBuffer();
			if (timedCount > 0) {
				int average = totalTime / timedCount;
				sb.append("swt1=").append(average);
				sb.append("swcount=").append(timedCount);
			}
			totalTime = RenderHandler.timings[9];
			if ((timedCount = RenderHandler.timings[10]) > 0) {
				int average = totalTime / timedCount;
				sb.append("smt1=").append(average);
				sb.append("smcount=").append(timedCount);
			}
			if (sb.length() > 0) {
				pairs.addElement(new String[] { "custom", sb.toString() });
			}
		}

		// The input counters go out as one string once counters[0] is non-zero. Through counterOf,
		// 0 reads counters[0], 8 reads counters[3], 5 reads counters[1] and 7 reads counters[2],
		// giving for example "in:4;pr:1;hi:2;bo:0".
		if (this.counterOf((byte) 0) > 0) {
			StringBuffer inputs = new StringBuffer();
			inputs.append("in:").append(this.counterOf((byte) 0)).append(";pr:").append(this.counterOf((byte) 8))
					.append(";hi:").append(this.counterOf((byte) 5)).append(";bo:").append(this.counterOf((byte) 7));
			pairs.addElement(new String[] { "inputbox", inputs.toString() });
		}

		TreeNode root = null;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);
		try {
			Hashtable calls = (Hashtable) RenderHandler.statTables[0];
			Hashtable passes = (Hashtable) RenderHandler.statTables[1];
			Hashtable downloads = (Hashtable) RenderHandler.statTables[2];
			Hashtable csiHits = (Hashtable) RenderHandler.statTables[3];
			Hashtable naviHits = (Hashtable) RenderHandler.statTables[4];
			TreeNode appInfo = buildAppInfo((byte) 2);
			TreeNode systemInfo = buildSystemInfo((byte) 2);
			TreeNode carrier = buildCarrierNode(3);
			TreeNode cpNode = null;
			if (StorageState.notEmpty(cpCode)) {
				cpNode = newNode(4, (byte) 1, (byte) 12, cpCode);
			}
			// Field 5 holds the call counts, with the download, csi and navi hit counts appended;
			// field 6 holds the pass counts, and field 7 is always an empty hidden group.
			TreeNode callsNode = this.buildNaviNode(5, calls);
			// Downloads and csi hits use id 1 (url@extra) and navi hits use id 2 (packed count);
			// buildEntries zeroes the counts it sends.
			this.appendEntries(callsNode, "dl", downloads, (byte) 1);
			this.appendEntries(callsNode, "csi", csiHits, (byte) 1);
			this.appendEntries(callsNode, "mynav", naviHits, (byte) 2);
			TreeNode passNode = this.buildNaviNode(6, passes);
			TreeNode emptyNode = this.buildNaviNode(7, null);
			TreeNode statsNode = null;
			if (pairs.size() > 0) {
				statsNode = buildList(8, pairs);
				pairs.removeAllElements();
			}
			TreeNode report = new TreeNode();
			report.state = 14;
			report.value = new Object[] { appInfo, systemInfo, carrier, cpNode, callsNode, passNode, emptyNode,
					statsNode };
			root = report;
			StreamSource.write(dos, root);
			body = StorageState.encodeBytes(bos.toByteArray());
		} catch (IOException io) {
		} finally {
			try {
				bos.close();
			} catch (IOException ex) {
			}
			try {
				dos.close();
			} catch (IOException ex) {
			}
			// Released in finally, so the tree is freed even when writing throws.
			StorageState.releaseNode(root);
		}
		// The envelope is built only when the body was written and encoded.
		if (body != null) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			DataOutputStream data = new DataOutputStream(out);
			TreeNode envelope = null;
			try {
				data.writeByte(93);
				data.writeByte(0);
				data.writeByte(0);
				data.writeByte(-54);
				data.write(new byte[12]);
				TreeNode sessionNode = newNode(1, (byte) 2, (byte) 12, AppContext.sessionId);
				// Field 2 is the current time in milliseconds, sent as text.
				TreeNode timeNode = newNode(2, (byte) 2, (byte) 12, String.valueOf(System.currentTimeMillis()));
				TreeNode zeroNode = newNode(3, (byte) 2, (byte) 1, new Integer(0));
				TreeNode oneNode = newNode(4, (byte) 2, (byte) 1, new Integer(1));
				TreeNode bodyNode = newNode(5, (byte) 2, (byte) 13, body);
				TreeNode wrapper = new TreeNode();
				wrapper.state = 14;
				wrapper.value = new Object[] { sessionNode, timeNode, zeroNode, oneNode, bodyNode };
				envelope = wrapper;
				StreamSource.write(data, envelope);
				ret = out.toByteArray();
			} catch (IOException io) {
			} finally {
				try {
					out.close();
				} catch (IOException ex) {
				}
				try {
					data.close();
				} catch (IOException ex) {
				}
				StorageState.releaseNode(envelope);
			}
		}
		if (ret == null)
			return new byte[1];
		return ret;
	}

	/**
	 * Builds a command for target from app info, system info, the target, a zero field and a fixed
	 * client name, then encodes it and appends it to a 16-byte header. Field 5 is left null.
	 * Returns new byte[1] on failure.
	 */
	public static byte[] buildCommand(byte target) {
		byte[] ret = null;
		byte[] body = null;
		TreeNode root = null;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream output = new DataOutputStream(bos);
		try {
			TreeNode appInfo = buildAppInfo((byte) 2);
			TreeNode systemInfo = buildSystemInfo((byte) 2);
			TreeNode targetNode = newNode(3, (byte) 2, (byte) 1, new Integer(target));
			TreeNode zeroNode = newNode(4, (byte) 2, (byte) 1, new Integer(0));
			TreeNode clientNode = newNode(6, (byte) 2, (byte) 12, "ucbrowser");
			TreeNode command = new TreeNode();
			command.state = 14;
			command.value = new Object[] { appInfo, systemInfo, targetNode, zeroNode, null, clientNode };
			root = command;
			StreamSource.write(output, root);
			body = StorageState.encodeBytes(bos.toByteArray());
		} catch (IOException e) {
		} finally {
			try {
				bos.close();
			} catch (Exception ex) {
			}
			try {
				output.close();
			} catch (Exception ex) {
			}
			StorageState.releaseNode(root);
		}
		if (body != null) {
			ByteArrayOutputStream out = null;
			DataOutputStream data = null;
			try {
				out = new ByteArrayOutputStream();
				data = new DataOutputStream(out);
				data.writeByte(95);
				data.writeByte(0);
				data.writeByte(1);
				data.writeByte(-50);
				data.write(new byte[12]);
				// Unlike buildStatsReport, the encoded body is appended directly after the header
				// with no envelope.
				data.write(body);
				ret = out.toByteArray();
			} catch (Exception e) {
			} finally {
				try {
					out.close();
				} catch (Exception ex) {
				}
				try {
					data.close();
				} catch (Exception ex) {
				}
			}
		}
		if (ret == null)
			return new byte[1];
		return ret;
	}

	/**
	 * Nine-field schema. Field 6 is a group slot with no children defined here.
	 */
	public static TreeNode buildReportNode() {
		TreeNode a0 = newNode(1, (byte) 2, (byte) 1, null);
		TreeNode b0 = newNode(2, (byte) 2, (byte) 12, null);
		TreeNode c0 = newNode(3, (byte) 2, (byte) 1, null);
		TreeNode d0 = newNode(4, (byte) 2, (byte) 12, null);
		TreeNode e0 = newNode(5, (byte) 2, (byte) 12, null);
		TreeNode f0 = newNode(6, (byte) 1, (byte) 14, null);
		TreeNode g0 = newNode(7, (byte) 1, (byte) 12, null);
		TreeNode h0 = newNode(8, (byte) 2, (byte) 12, null);
		TreeNode i0 = newNode(9, (byte) 2, (byte) 12, null);
		TreeNode t = new TreeNode();
		t.state = 14;
		t.value = new Object[] { a0, b0, c0, d0, e0, f0, g0, h0, i0 };
		return t;
	}

	/**
	 * Wraps the report bytes for url in a request tree behind one tag byte and 15 zero bytes, 16
	 * in all. The body is not encoded here, and null is returned on failure.
	 */
	public static byte[] buildRequest(String url, byte[] report) {
		DataOutputStream dos = null;
		ByteArrayOutputStream bos = null;
		byte[] ret = null;
		try {
			bos = new ByteArrayOutputStream();
			dos = new DataOutputStream(bos);
			dos.writeByte(97);
			dos.write(new byte[15]);

			TreeNode appInfo = buildAppInfo((byte) 2);
			TreeNode systemInfo = buildSystemInfo((byte) 2);
			TreeNode urlNode = newNode(1, (byte) 2, (byte) 12, url);
			TreeNode typeNode = newNode(2, (byte) 2, (byte) 1, new Integer(1));
			TreeNode dataNode = newNode(3, (byte) 2, (byte) 13, report);
			// The group uses row 3 for itself and for its data child; row numbers count within
			// each level.
			TreeNode group = newNode(3, (byte) 2, (byte) 14, new Object[] { urlNode, typeNode, dataNode });
			TreeNode request = new TreeNode();
			request.state = 14;
			request.value = new Object[] { appInfo, systemInfo, group };
			StreamSource.write(dos, request);
			ret = bos.toByteArray();
		} catch (Exception e) {
		} finally {
			if (bos != null) {
				try {
					bos.close();
				} catch (IOException ioe) {
				}
			}
			if (dos != null) {
				try {
					dos.close();
				} catch (IOException e) {
				}
			}
		}
		return ret;
	}

	/**
	 * Parses a sync payload against the sync schema. Fields 1 to 3 are integers, which applySync
	 * reads as the limit, the expected hash and the full-replace flag. Field 4 is a repeated
	 * eight-field entry group. The node is placed alone in a temporary table under its key so that
	 * StreamSource.parse can find it. Returns the first parsed tree, or null.
	 */
	private static TreeNode parseSyncData(TreeNode head) {
		TreeNode t = new TreeNode();
		TreeNode a0 = newNode(1, (byte) 2, (byte) 1, null);
		TreeNode b0 = newNode(2, (byte) 2, (byte) 1, null);
		TreeNode c0 = newNode(3, (byte) 2, (byte) 1, null);

		TreeNode a1 = newNode(1, (byte) 1, (byte) 1, null);
		TreeNode b1 = newNode(2, (byte) 1, (byte) 1, null);
		TreeNode c1 = newNode(3, (byte) 1, (byte) 1, null);
		TreeNode d1 = newNode(4, (byte) 2, (byte) 12, null);
		TreeNode e1 = newNode(5, (byte) 1, (byte) 12, null);
		TreeNode f1 = newNode(6, (byte) 1, (byte) 13, null);
		TreeNode g1 = newNode(7, (byte) 1, (byte) 13, null);
		TreeNode h1 = newNode(8, (byte) 1, (byte) 1, null);
		TreeNode base = newNode(4, (byte) 3, (byte) 14, new Object[] { a1, b1, c1, d1, e1, f1, g1, h1 });
		t.state = 14;
		t.value = new Object[] { a0, b0, c0, base };

		Hashtable table = new Hashtable();
		table.put(head.key, head);
		Vector result = StreamSource.parse(table, head.key, t);
		TreeNode parsed = null;
		if (result != null && result.size() > 0) {
			parsed = (TreeNode) result.elementAt(0);
		}
		return parsed;
	}

	/**
	 * Rebuilds sidebarItems from a chain of entries, taking child 4 (field 5) of each, and stops
	 * once limit items are held. Entries without that value are skipped and do not count toward
	 * the limit.
	 */
	private void applyEntries(TreeNode list, int limit) {
		if (this.sidebarItems.size() > 0)
			this.sidebarItems.removeAllElements();
		do {
			TreeNode t;
			if ((t = StreamSource.child(list, 4)) != null && t.value != null) {
				if (this.sidebarItems.size() >= limit) {
					return;
				}
				this.sidebarItems.addElement(t.value);
			}
		} while ((list = list.lastChild) != null);
	}

	/**
	 * Merges a sync payload into item. With no current data, or when field 3 of the payload is 1,
	 * sidebarItems is rebuilt from the new entries alone. Otherwise the stored tree is parsed, and
	 * each change node applies an insert (0), delete (1) or replace (2) to both the stored chain
	 * and sidebarItems. The merged tree is then written back into item.value.
	 */
	public final void applySync(TreeNode current, TreeNode item) {
		try {
			if (item == null || item.value == null)
				return;
			TreeNode base;
			if ((base = parseSyncData(item)) == null)
				return;
			TreeNode tn = StreamSource.child(base, 0);
			// Field 1 caps the number of entries; the cap is 50 when the field is absent.
			int limit = tn == null ? 50 : ((Integer) tn.value).intValue();
			TreeNode changes = StreamSource.child(base, 3);
			if (current == null) {
				this.applyEntries(changes, limit);
			} else {
				tn = StreamSource.child(base, 2);
				if ((tn == null ? 0 : ((Integer) tn.value).intValue()) == 1) {
					this.applyEntries(changes, limit);
				} else {
					TreeNode previous = parseSyncData(current);
					// current is released right after parsing; previous keeps the data that is
					// still needed.
					StorageState.releaseNode(current);
					if (previous != null) {
						TreeNode entries = StreamSource.child(previous, 3);
						TreeNode next;
						// apply insert (0), delete (1) and replace (2) operations at 1-based positions
						do {
							next = changes.lastChild;
							tn = StreamSource.child(changes, 0);
							int type = tn == null ? -1 : ((Integer) tn.value).intValue();
							tn = StreamSource.child(changes, 2);
							int pos = tn == null ? -1 : ((Integer) tn.value).intValue();
							if (type != -1 && pos >= 0 && pos <= limit) {
								// cursor stops at the node before the target, because i is
								// compared before it is incremented. For pos 3 the first node
								// compares 1, the second compares 2 and matches, so the change
								// lands after the second node. pos 1 matches at once and works on
								// the head.
								TreeNode cursor = entries;
								int i = 1;
								do {
									if (i++ == pos - 1 || pos == 1) {
										TreeNode following = cursor.lastChild;
										TreeNode e = StreamSource.child(changes, 4);
										switch (type) {
										case 0:
											if (pos == 1) {
												// Insert at the head: the change node becomes the
												// new head and the old chain follows it.
												changes.lastChild = entries;
												entries = changes;
											} else {
												cursor.lastChild = changes;
												changes.lastChild = following;
											}
											// sidebarItems changes only where the position exists
											// in it too; an insert also accepts pos - 1 == size,
											// which appends.
											if (pos - 1 <= this.sidebarItems.size()) {
												this.sidebarItems.insertElementAt(e.value, pos - 1);
											}
											break;
										case 1:
											if (pos == 1) {
												// Deleting the head moves the head to the second
												// entry.
												entries = entries.lastChild;
											} else {
												cursor.lastChild = following == null ? null : following.lastChild;
											}
											if (pos - 1 < this.sidebarItems.size()) {
												this.sidebarItems.removeElementAt(pos - 1);
											}
											break;
										case 2:
											if (pos == 1) {
												// Replacing the head: the change node takes over the
												// old head's successor.
												changes.lastChild = entries.lastChild;
												entries = changes;
											} else {
												cursor.lastChild = changes;
												changes.lastChild = following == null ? null : following.lastChild;
											}
											if (pos - 1 < this.sidebarItems.size()) {
												this.sidebarItems.setElementAt(e.value, pos - 1);
											}
											break;
										default:
											break;
										}
										break;
									}
								} while ((cursor = cursor.lastChild) != null);
							}
							// next was read before the change node's lastChild was relinked into
							// the stored chain, so the walk over the changes continues correctly.
							changes = next;
						} while (next != null);
						int localRomVersion;
						// A non-zero field 2 is compared with a hash folded over field 4 of every
						// merged entry in order; when they differ, item.label is cleared.
						if ((localRomVersion = ((Integer) StreamSource.child(base, 1).value).intValue()) != 0) {
							int actualVersion = 0;
							TreeNode node = entries;
							do {
								actualVersion += StorageState.hash((String) StreamSource.child(node, 3).value,
										actualVersion);
							} while ((node = node.lastChild) != null);
							if (localRomVersion != actualVersion) {
								item.label = null;
							}
						}
						ByteArrayOutputStream bos = new ByteArrayOutputStream();
						DataOutputStream dos = new DataOutputStream(bos);
						// The merged chain replaces field 4 of the new payload, so the tree
						// written back holds the full list and not just the changes.
						try {
							((Object[]) base.value)[3] = entries;
							StreamSource.write(dos, base);
							item.value = bos.toByteArray();
							item.visible = false;
							item.depth = 0;
						} catch (Exception e) {
						}
						StorageState.closeOutput(bos);
						StorageState.closeOutput(dos);
						StorageState.releaseNode(previous);
					}
				}
			}
		} catch (Exception e) {
		}
		// row 1 is set on every path that gets past the two early returns, including after a
		// caught error.
		item.row = 1;
	}

	/**
	 * Types 5 and 6 share counters[1], type 7 counts in counters[2], type 8 in counters[3], and
	 * every other type in counters[0]. counterOf reads them with the same mapping.
	 */
	public final void countInput(int type) {
		switch (type) {
		case 5:
		case 6:
			this.counters[1]++;
			return;
		case 7:
			this.counters[2]++;
			return;
		case 8:
			this.counters[3]++;
			return;
		default:
			this.counters[0]++;
			return;
		}
	}

	private int counterOf(byte id) {
		switch (id) {
		case 5:
		case 6:
			return this.counters[1];
		case 7:
			return this.counters[2];
		case 8:
			return this.counters[3];
		default:
			return this.counters[0];
		}
	}

	/**
	 * Writes the four counters as ints in index order; loadCounters reads them back in the same
	 * order and keeps the values read before any error.
	 */
	public final void saveCounters(DataOutputStream dos) {
		try {
			dos.writeInt(this.counters[0]);
			dos.writeInt(this.counters[1]);
			dos.writeInt(this.counters[2]);
			dos.writeInt(this.counters[3]);
		} catch (Exception e) {
		}
	}

	public final void loadCounters(DataInputStream dis) {
		try {
			this.counters[0] = dis.readInt();
			this.counters[1] = dis.readInt();
			this.counters[2] = dis.readInt();
			this.counters[3] = dis.readInt();
		} catch (Exception e) {
		}
	}

	/**
	 * Decides which ad one slot shows. attr is the slot's long[] of last-shown time, slot index
	 * and current ad index. The slot rotates when getNext is set, when the ad has been up longer
	 * than adCacheMillis, or when it was shown before the last touch; otherwise the current index
	 * is kept. Returns -1 when the slot is unknown.
	 */
	private byte refreshSlot(boolean getNext, Document page, byte[] data, Object refer) {
		long[] attr = refer != null ? (long[]) refer : slotInfo(page, data);
		int index = (int) attr[1];
		Object[] slot;
		if (this.adSlots != null && this.adSlots.size() != 0 && (slot = this.findSlot(index)) != null) {
			long last = attr[0];
			byte current = (byte) (int) attr[2];
			byte newIndex = current >= 0 ? current : (byte) 0;
			if (getNext || System.currentTimeMillis() - last > this.adCacheMillis || last < this.lastTouchTime) {
				attr[0] = System.currentTimeMillis();
				Vector ads = (Vector) slot[2];
				// The stored index can exceed the list after a sync, so it is clamped to the last
				// ad: index 4 with 3 ads gives 2.
				byte oldIndex = (byte) (newIndex >= ads.size() ? ads.size() - 1 : (int) newIndex);
				Object[] ad = (Object[]) ads.elementAt(oldIndex);
				// The outgoing ad drops its decoded Image while its bytes are still held, so only
				// the ad on screen keeps an image and resolveSlot can decode it again later.
				if (ad[3] != null && ad[4] != null)
					ad[4] = null;
				newIndex = this.nextSlot(index, oldIndex);
				attr[2] = newIndex;
			}
			return newIndex;
		}
		return -1;
	}

	/**
	 * Advances the slot's stored index (slot[1]) modulo the number of ads, skipping fallback, and
	 * stores the result. Example: stored 2, 3 ads, fallback 0; 3 % 3 is 0, which equals fallback,
	 * so the loop moves on to 1. A slot with one ad, or an unknown slot, gives 0, and a missing
	 * adSlots table returns fallback.
	 */
	public final byte nextSlot(int index, byte fallback) {
		if (this.adSlots == null)
			return fallback;
		Object[] slot = this.findSlot(index);
		Vector ads;
		if (slot != null && (ads = (Vector) slot[2]).size() > 1) {
			byte newIndex = ((Byte) slot[1]).byteValue();
			int size = ads.size();
			do {
				newIndex = (byte) ((byte) (newIndex + 1) % size);
			} while (newIndex == fallback);
			slot[1] = new Byte(newIndex);
			return newIndex;
		}
		return 0;
	}

	/**
	 * Linear search by the slot index in element 0 of each slot.
	 */
	private final Object[] findSlot(int index) {
		if (this.adSlots != null)
			for (int i = 0; i < this.adSlots.size(); ++i) {
				Object[] slot = (Object[]) this.adSlots.elementAt(i);
				if (((Integer) slot[0]).intValue() == index)
					return slot;
			}
		return null;
	}

	/**
	 * Finds the item's slot attribute in data and uses it as an index into d.events, where the
	 * item's long[] state is kept.
	 */
	public static long[] slotInfo(Document d, byte[] data) {
		int index = LayoutNode.findFieldOffset(data, ItemPainter.slotAttr, 0);
		return (long[]) d.events.elementAt(index);
	}

	/**
	 * Returns the ad currently chosen for a page item without rotating it; null when the slot is
	 * unknown.
	 */
	public final Object[] slotEntry(Document d, byte[] data) {
		long[] attr = slotInfo(d, data);
		int index = (int) attr[1];
		byte newIndex = (byte) (int) attr[2];
		Object[] slot;
		if ((slot = this.findSlot(index)) == null)
			return null;
		return (Object[]) ((Vector) slot[2]).elementAt(newIndex);
	}

	/**
	 * Every ad shown before this moment rotates at its next refreshSlot check.
	 */
	public final void touch() {
		this.lastTouchTime = System.currentTimeMillis();
	}

	/**
	 * Rotates the slot to a new ad and opens an "ext:wo:" link built from field 1 of the ad, its
	 * link as stored by syncNavis. The ad is resolved before the rotation, so the link belongs to
	 * the ad that was on screen. Always returns 2.
	 */
	public final int onWrite(Document d, byte[] data, Object refer) {
		Object[] slot = this.resolveSlot(false, d, data, refer);
		this.refreshSlot(true, d, data, refer);
		String key = (String) slot[1];
		this.appHost.openUrl(new StringBuffer().append("ext:wo:").append(key).toString());
		return 2;
	}

	/**
	 * Returns the ad to draw for a page item, or null when there is no such slot, and decodes the
	 * ad's image on first use. An index past the list forces a rotation. An index in range rotates
	 * by time only when getNext is set and the item is not the focused one, so a focused ad stays
	 * in place.
	 */
	public final Object[] resolveSlot(boolean getNext, Document page, byte[] data, Object refer) {
		long[] attr = refer != null ? (long[]) refer : slotInfo(page, data);
		int index = (int) attr[1];
		byte newIndex = (byte) (int) attr[2];
		Object[] ad = null;
		if (this.adSlots != null && (ad = this.findSlot(index)) != null) {
			Vector ads = (Vector) ad[2];
			if (newIndex >= ads.size())
				newIndex = this.refreshSlot(true, page, data, refer);
			else if (getNext && data != page.getFocusedBytes())
				newIndex = this.refreshSlot(false, page, data, refer);
			// ad[4] caches the Image decoded from the bytes in ad[3]; a decode failure leaves it
			// null, and paintAd then draws only the text.
			if ((ad = (Object[]) ads.elementAt(newIndex))[4] == null && ad[3] != null && ((byte[]) ad[3]).length > 0) {
				try {
					ad[4] = StorageState.createImage((byte[]) ad[3], ((byte[]) ad[3]).length);
				} catch (Exception e) {
				}
			}
		}
		return ad;
	}

	/**
	 * key looks like "sl_ad_3", and the number after the prefix is the slot index. A control is
	 * added only when the slot has ads; its long[] state {now, index, chosen ad, 60} supplies the
	 * time, slot and ad index that refreshSlot reads.
	 */
	public final void showAd(Document page, String key) {
		int index = StorageState.parseInt(key.substring("sl_ad_".length()));
		Object[] slot;
		if (this.adSlots != null && this.adSlots.size() > 0 && (slot = this.findSlot(index)) != null
				&& ((Vector) slot[2]).size() > 0) {
			ItemPainter.addControl(page, 60, page.viewWidth, StorageState.fontHeight(page.font),
					new long[] { System.currentTimeMillis(), index, this.nextSlot(index, (byte) -1), 60L });
		}
	}

	/**
	 * Draws the resolved ad inside the item box unpacked from data at offsets 1 and 5. The image
	 * goes at the left, clipped to the box and vertically centred when it is shorter (h 30 and
	 * image 20 give y + 5). The description starts two pixels to its right and is cut with "..."
	 * to the remaining width. Always returns true.
	 */
	public final boolean paintAd(GraphicsContext g, Document d, byte[] data, Object refer) {
		int x = LayoutNode.getHigh12(data, 1);
		int y = LayoutNode.getLow20(data, 1);
		int w = LayoutNode.getHigh12(data, 5);
		int h = LayoutNode.getLow20(data, 5);
		int color = AppResources.valueTable[225];
		Object[] ad;
		if ((ad = this.resolveSlot(true, d, data, refer)) != null) {
			String desc = (String) ad[0];
			Image img = (Image) ad[4];
			int textX = x;
			if (img != null) {
				int imageY = img.getHeight() > h ? y : y + (h - img.getHeight() >> 1);
				g.saveClip();
				g.clipRect(x, y, w, h);
				g.drawImage(img, x, imageY, 20);
				g.restoreClip();
				textX = x + (img.getWidth() + 2);
			}
			if (desc != null) {
				int textWidth = w - (textX - x);
				g.setColor(color);
				g.setColor(AppResources.valueTable[142]);
				g.setFont(d.font);
				g.drawText(desc, textX, y, textWidth, h, 1, 2, "...", true, 0);
			}
		}
		return true;
	}

	/**
	 * Loads the bundled navi data into cachedNavis once; syncNavis sets the field back to null in
	 * its finally block.
	 */
	private void ensureCache() {
		if (this.cachedNavis == null) {
			this.cachedNavis = new Hashtable(2);
			this.loadBundledNavi(this.cachedNavis);
		}
	}

	/**
	 * When lp_navi or sl_side_bar is missing, reloads the bundled data straight into navis and
	 * keeps references to those two entries in cachedNavis.
	 */
	public final void refreshCache() {
		if (!this.navis.containsKey("lp_navi") || !this.navis.containsKey("sl_side_bar")) {
			this.cachedNavis = new Hashtable(2);
			if (this.loadBundledNavi(this.navis)) {
				this.cachedNavis.put("lp_navi", this.navis.get("lp_navi"));
				this.cachedNavis.put("sl_side_bar", this.navis.get("sl_side_bar"));
			}
		}
	}

	/**
	 * Parses the "/navi.dat" class-path resource into target. Addresses are based on default_us's
	 * address, or on a built-in fallback when target has no default entry. Returns false when the
	 * resource is missing or parsing throws; all three streams are closed on every path.
	 */
	private boolean loadBundledNavi(Hashtable target) {
		NetTimer counter = null;
		DataInputStream dis = null;
		InputStream is = null;
		try {
			// ownerClass is looked up once by name and then reused.
			if ((is = (ownerClass == null ? (ownerClass = classFor("cn.uc.application.data.NaviManager")) : ownerClass)
					.getResourceAsStream("/navi.dat")) == null)
				return false;
			counter = new NetTimer(is);
			dis = new DataInputStream(counter);
			StreamSource parser = new StreamSource(this.appHost, null, null, dis, counter);
			parser.handler = new RenderHandler(null);
			TreeNode defaults;
			if ((defaults = (TreeNode) target.get("default_us")) == null)
				parser.handler.baseUrl = "navi.vendor-web.example/usquery.php";
			else
				parser.handler.baseUrl = (String) defaults.children[0];
			parser.readInto(target);
		} catch (Exception e) {
			return false;
		} finally {
			StorageState.closeInput(counter);
			StorageState.closeInput(dis);
			StorageState.closeInput(is);
		}
		return true;
	}

	/**
	 * Shorthand for syncNavis with canEdit false.
	 */
	public final synchronized void sync(boolean forceReload, boolean clearSearchItems) {
		this.syncNavis(forceReload, false, clearSearchItems);
	}

	/**
	 * Applies the current navis content to the app in a fixed order: ad slots, sidebar images,
	 * sidebar, start-search list, readUCParams settings, lp_dialog pages, share types, help page,
	 * cp parameters, broadcast messages and the iu_url_input sync. The finally block always clears
	 * cachedNavis, trims every entry and repaints, and it saves navis when forceReload is set and
	 * nothing failed, even after an exception.
	 */
	public final synchronized void syncNavis(boolean forceReload, boolean canEdit, boolean clearSearchItems) {
		if (this.navis == null || this.navis.isEmpty())
			return;
		boolean syncSuccess = true;
		try {
			Enumeration keys = this.navis.keys();
			Vector slots = new Vector();
			boolean changed = false;
			while (keys.hasMoreElements()) {
				String keyName;
				// Each sl_ad_<n> entry is parsed against a repeated four-field group of
				// description, link, name and image bytes.
				if ((keyName = (String) keys.nextElement()).startsWith("sl_ad_")) {
					TreeNode schema = new TreeNode();
					TreeNode desc = newNode(1, (byte) 2, (byte) 12, null);
					TreeNode link = newNode(2, (byte) 2, (byte) 12, null);
					TreeNode name = newNode(3, (byte) 2, (byte) 12, null);
					TreeNode image = newNode(4, (byte) 2, (byte) 13, null);
					TreeNode group = newNode(1, (byte) 3, (byte) 14, new Object[] { desc, link, name, image });
					schema.state = 14;
					schema.value = new Object[] { group };
					TreeNode entry = (TreeNode) this.navis.get(keyName);
					// Finding row -1 already set while canEdit is true sets changed, which later
					// starts the worker and sets naviChanged. Every ad entry is then given row -1.
					if (canEdit && entry.row == -1)
						changed = true;
					entry.row = -1;
					Vector parsed;
					if ((parsed = StreamSource.parse(this.navis, keyName, schema)) != null && !parsed.isEmpty()) {
						TreeNode result;
						if ((result = (TreeNode) parsed.elementAt(0)) != null) {
							Vector ads = new Vector();
							int index = StorageState.parseInt(keyName.substring("sl_ad_".length()));
							Object[] params = { new Integer(index), null, ads };
							slots.addElement(params);
							TreeNode ad = StreamSource.child(result, 0);
							do {
								try {
									TreeNode descNode = StreamSource.child(ad, 0);
									TreeNode linkNode = StreamSource.child(ad, 1);
									TreeNode nameNode = StreamSource.child(ad, 2);
									TreeNode imageNode = StreamSource.child(ad, 3);
									// A field of the wrong type becomes null instead of failing;
									// an item that throws is skipped and the loop goes on.
									String text = descNode.value instanceof String ? (String) descNode.value : null;
									String url = linkNode.value instanceof String ? (String) linkNode.value : null;
									String title = nameNode.value instanceof String ? (String) nameNode.value : null;
									byte[] data = imageNode.value instanceof byte[] ? (byte[]) imageNode.value : null;
									ads.addElement(new Object[] { text, url, title, data, null });
								} catch (Exception e) {
								}
								ad = ad.lastChild;
							} while (ad != null);
							// The first ad of each slot is random: |nextInt()| mod the number of
							// ads, so 17 with 3 ads gives 2.
							Random random = new Random();
							if (!ads.isEmpty())
								params[1] = new Byte((byte) (Math.abs(random.nextInt()) % ads.size()));
						}
						StorageState.releaseNode(result);
					}
				}
			}
			// An empty slot list is stored as null, which every ad method treats as having no ads.
			this.adSlots = slots.size() == 0 ? null : slots;
			if (changed) {
				startWorker();
				this.appHost.naviChanged = 1;
			}
			this.loadSidebarImages();
			// syncSuccess reflects only readSidebar until syncCache runs in finally.
			syncSuccess = this.readSidebar(canEdit, clearSearchItems);
			// The search list comes first (kind 0) and the share types last (kind 1); forceReload
			// also lets the start-search list choose currentKey.
			this.loadSearchNodes(0, forceReload);
			this.readUCParams();
			this.applyLpDialogs();
			this.loadSearchNodes(1, forceReload);
			// a new version shows the help page once
			if (!helpPending && !helpVersion.equals(AppContext.version)) {
				helpVersion = AppContext.version;
				helpPending = true;
				AppResources.onVersionChanged();
			}
			if (helpPending) {
				helpPending = false;
				Document help;
				if ((help = this.appHost.findPage("lp_help")) == null) {
					help = this.appHost.newPage("lp_help");
				}
				if (help != null) {
					this.appHost.showPage(help, (byte) 1);
					// The tip appears only when exactly two pages are open.
					if (this.appHost.pages.size() == 2) {
						this.appHost.showTip(StringTable.getString(400));
					}
				}
			}
			readCpSetParam(this.navis);
			this.applyBcMsg();
			this.applySync(null, (TreeNode) this.navis.get("iu_url_input"));
		} catch (Exception ex) {
			return;
		} finally {
			this.cachedNavis = null;
			// Saving happens only when forceReload is set and readSidebar did not fail; a failed
			// sidebar read or a failed save then calls onSaveFailed.
			if (forceReload && syncSuccess) {
				syncSuccess = this.syncCache();
				if (canEdit && this.navis != null && this.navis.containsKey("lp_navi")
						&& ((TreeNode) this.navis.get("lp_navi")).row == -1) {
					AppContext.getInstance().naviChanged = 1;
				}
			}
			if (!syncSuccess)
				AppResources.onSaveFailed();
			this.releaseNodes();
			this.appHost.notifyEvent(99);
			// The cached lp_navi page is dropped, so the next visit renders from the new data.
			if (AppContext.pageCache != null && AppContext.pageCache.containsKey("ext:lp:lp_navi"))
				AppContext.pageCache.remove("ext:lp:lp_navi");
			this.appHost.repaintAll();
		}
	}

	/**
	 * Decodes the sl_sidebar_custom icons into appHost.sidebarIcons, keyed by url. Items that fail
	 * to decode are skipped, and icons already in the table stay there.
	 */
	private void loadSidebarImages() {
		TreeNode base = null;
		try {
			if (this.appHost.sidebarIcons == null)
				this.appHost.sidebarIcons = new Hashtable();
			base = buildTitleNode();
			Vector parsed = StreamSource.parse(this.navis, "sl_sidebar_custom", base);
			// finally releases the parsed result, not the schema tree.
			base = null;
			if (parsed != null && parsed.size() > 0) {
				base = (TreeNode) parsed.elementAt(0);
				TreeNode item = StreamSource.child(base, 0);
				do {
					try {
						TreeNode urlNode = StreamSource.child(item, 1);
						TreeNode imageNode = StreamSource.child(item, 2);
						String url = (String) urlNode.value;
						byte[] data = (byte[]) imageNode.value;
						Image image = StorageState.createImage(data, data.length);
						this.appHost.sidebarIcons.put(url, image);
					} catch (Exception e) {
					}
					item = item.lastChild;
				} while (item != null);
				parsed.removeAllElements();
			}
		} catch (Throwable e) {
			return;
		} finally {
			StorageState.releaseNode(base);
		}
	}

	/**
	 * Runs StorageState.trimNode on every entry after a sync.
	 */
	private final void releaseNodes() {
		if (this.navis == null)
			return;
		Enumeration nodes = this.navis.elements();
		while (nodes.hasMoreElements()) {
			StorageState.trimNode((TreeNode) nodes.nextElement());
		}
	}

	/**
	 * Reads sl_sml_param-style items from sl_uc_param whose fields 2 and 3 are a key and a value,
	 * and applies the known keys to settings. Unknown keys and empty values are ignored, and an
	 * item that throws is skipped.
	 */
	private final void readUCParams() {
		TreeNode schema = new TreeNode();
		TreeNode s1 = newNode(1, (byte) 1, (byte) 12, null);
		TreeNode s2 = newNode(2, (byte) 2, (byte) 12, null);
		TreeNode s3 = newNode(3, (byte) 2, (byte) 12, null);
		TreeNode group = newNode(1, (byte) 3, (byte) 14, new Object[] { s1, s2, s3 });
		schema.state = 14;
		schema.value = new Object[] { group };

		Vector result;
		if ((result = StreamSource.parse(this.navis, "sl_uc_param", schema)) != null && !result.isEmpty()) {
			TreeNode params;
			if ((params = (TreeNode) result.elementAt(0)) != null) {
				TreeNode item = StreamSource.child(params, 0);
				do {
					try {
						TreeNode keyNode = StreamSource.child(item, 1);
						TreeNode valNode = StreamSource.child(item, 2);
						String key = keyNode.value instanceof String ? (String) keyNode.value : null;
						String val = valNode.value instanceof String ? (String) valNode.value : null;
						if (StorageState.notEmpty(val)) {
							if ("sl_download_ad".equals(key)) {
								// Seconds are converted to milliseconds, so "30" gives 30000; zero
								// or a negative value keeps the current interval.
								int seconds = StorageState.parseInt(val);
								this.appHost.downloadAds.refreshInterval = seconds > 0 ? seconds * 1000
										: this.appHost.downloadAds.refreshInterval;
							} else if ("csi_prefix".equals(key)) {
								csiPrefix = val;
							} else if ("csi_maxad".equals(key)) {
								// The value is capped at 5.
								csiMaxAd = (byte) Math.min(StorageState.parseInt(val), 5);
							} else if ("uc_themes_addr".equals(key)) {
								AppResources.themesUrl = val;
							} else if ("sidebar_domain".equals(key)) {
								String[] domains;
								int size;
								if ((size = (domains = StorageState.split(val, ",")).length) > 0) {
									// keep the three built-in domains, then the configured ones
									String[] merged = new String[size + 3];
									// The first three, built-in domains are always copied from the
									// current array, so repeated syncs replace the configured part
									// instead of growing it.
									System.arraycopy(trustedDomains, 0, merged, 0, 3);
									System.arraycopy(domains, 0, merged, 3, size);
									trustedDomains = merged;
								}
							} else if ("urlsafe_server_process_addr".equals(key)) {
								// Four separate keys fill the four safeServerUrls slots: 0
								// process, 1 pre-scan, 2 report, 3 evaluate.
								safeServerUrls[0] = val;
							} else if ("downsafe_server_pre_scan_addr".equals(key)) {
								safeServerUrls[1] = val;
							} else if ("urlsafe_server_report_addr".equals(key)) {
								safeServerUrls[2] = val;
							} else if ("downsafe_server_evaluate_addr".equals(key)) {
								safeServerUrls[3] = val;
							} else if ("ucsafe_cddata_cache_day".equals(key)) {
								long days;
								// Days from 0 to 300 are converted to milliseconds, and anything
								// else falls back to 7 days: "2" gives 172800000 and "500" gives
								// 604800000.
								cacheTtl = ((days = StorageState.parseInt(val)) >= 0L && days <= 300L ? days : 7L)
										* 24L * 3600L * 1000L;
							} else if ("uc_downloadsafe_flag".equals(key)) {
								downloadSafeFlag = StorageState.parseInt(val);
							} else if ("uc_accept_mark".equals(key)) {
								acceptMark = val;
							} else if ("navi_icon_addr".equals(key)) {
								QuickLinkStore.getInstance().label = val;
							} else if ("navi_icon_flag".equals(key)) {
								// A value that does not parse becomes -1.
								QuickLinkStore.getInstance().pending = (byte) StorageState.parseIntOr(val, -1);
							} else if ("advise_menu".equals(key)) {
								adviseMenu = val;
							} else if ("weibo_index".equals(key)) {
								weiboIndex = val;
							} else if ("ovs_sns_post".equals(key)) {
								snsPostUrl = val;
							} else if ("ovs_sns_account".equals(key)) {
								snsAccountUrl = val;
							}
						}
					} catch (Exception e) {
					}
					item = item.lastChild;
				} while (item != null);
			}
			StorageState.releaseNode(params);
		}
	}

	/**
	 * Each parsed lp_dialog record becomes its own page, which is rendered and shown; one tip
	 * follows when at least one page was shown.
	 */
	private void applyLpDialogs() {
		TreeNode data = buildQueryNode();
		Vector result;
		if ((result = StreamSource.parse(this.navis, "lp_dialog", data)) != null && !result.isEmpty()) {
			int size = result.size();
			for (int i = 0; i < size; i++) {
				TreeNode node = (TreeNode) result.elementAt(i);
				// Pauses 50 ms before each dialog page.
				StorageState.sleep(50L);
				Document page = Document.create(0, 4);
				page.setBounds(0, AppContext.contentTop, AppContext.screenWidth, AppContext.screenAreaHeight);
				page.setUrl("ext:lp:lp_dialog");
				this.renderNavi(page, node);
				this.appHost.showPage(page, (byte) 1);
			}
			if (size > 0) {
				this.appHost.showTip(StringTable.getString(395));
			}
			StorageState.releaseNode(data);
		}
	}

	/**
	 * kind 0 reads sl_start_search into searchItems as {name, url, Image}; any other kind reads
	 * sl_sharepage into shareTypes as {name, url, icon bytes}. Only entries with row -1 are
	 * parsed, and the list is emptied before it is refilled.
	 */
	private final void loadSearchNodes(int kind, boolean pickCurrent) {
		TreeNode versionRef;
		if ((versionRef = (TreeNode) this.navis.get(kind == 0 ? "sl_start_search" : "sl_sharepage")) != null
				&& versionRef.row == -1) {
			TreeNode schema = buildTitleNode();
			Vector parsed;
			if ((parsed = StreamSource.parse(this.navis, kind == 0 ? "sl_start_search" : "sl_sharepage", schema)) != null
					&& !parsed.isEmpty()) {
				TreeNode base;
				if ((base = (TreeNode) parsed.elementAt(0)) != null) {
					if (kind == 0) {
						if (this.searchItems != null) {
							this.searchItems.removeAllElements();
						} else {
							this.searchItems = new Vector();
						}
					} else if (kind == 1) {
						if (this.shareTypes != null) {
							this.shareTypes.removeAllElements();
						} else {
							this.shareTypes = new Vector();
						}
					}
					TreeNode item = StreamSource.child(base, 0);
					boolean updateKey = true;
					do {
						try {
							TreeNode nameNode = StreamSource.child(item, 0);
							TreeNode urlNode = StreamSource.child(item, 1);
							TreeNode imageNode = StreamSource.child(item, 2);
							String name = (String) nameNode.value;
							String url = (String) urlNode.value;
							byte[] data = (byte[]) imageNode.value;
							if (kind == 0) {
								Image image = StorageState.createImage(data, data.length);
								this.searchItems.addElement(new Object[] { name, url, image });
								TreeNode modeNode = StreamSource.child(item, 3);
								// With pickCurrent, the first item whose mode field is 1 or 2
								// decides: mode 2 always takes currentKey, and mode 1 takes it
								// only when none is set. Later items are not considered.
								if (updateKey && pickCurrent && modeNode.value instanceof Integer) {
									int mode;
									if ((mode = ((Integer) modeNode.value).intValue()) == 2
											|| mode == 1 && StorageState.isEmpty(this.currentKey)) {
										this.currentKey = name;
									}
									if (mode == 2 || mode == 1) {
										updateKey = false;
									}
								}
							} else {
								this.shareTypes.addElement(new Object[] { name, url, data });
							}
						} catch (Exception e) {
						}
						item = item.lastChild;
					} while (item != null);
				}
				StorageState.releaseNode(base);
			}
		}
	}

	/**
	 * Shorthand for tryUpdateTimed with both flags false.
	 */
	public final boolean tryUpdate() {
		return this.tryUpdateTimed(false, false);
	}

	/**
	 * Starts at most one navi request, and only when more than 600000 ms (ten minutes) have passed
	 * since the last one; evictHuge removes that wait. The address is nextUrl when set, otherwise
	 * the most overdue entry. Returns true when a request was started. idle guards against
	 * re-entry and is set back to true on every exit after it was cleared.
	 */
	public final boolean tryUpdateTimed(boolean evictHuge, boolean useCachedNav) {
		if (this.idle) {
			this.idle = false;
			if (evictHuge)
				this.lastFetchTime = 0L;
			long elapsed = System.currentTimeMillis() - this.lastFetchTime;
			try {
				if (elapsed > 600000L) {
					String updateUrl;
					if (this.nextUrl != null) {
						updateUrl = this.nextUrl;
						this.nextUrl = null;
					} else if (this.navis == null) {
						updateUrl = null;
					} else {
						// pick the most overdue entry, preferring the default ones
						TreeNode selected = null;
						long longest = -1L;
						int interval = -1;
						long now = System.currentTimeMillis();
						Enumeration e = this.navis.elements();
						while (e.hasMoreElements()) {
							TreeNode entry = (TreeNode) e.nextElement();
							if ("null".equals(entry.key)) {
								long last = ((Long) entry.children[1]).longValue();
								int hits = entry.hits;
								long age;
								// An entry is due when its age reaches its interval in seconds.
								// The oldest due entry wins, and ties go to the longer interval.
								// Example: ages of 90000 and 120000 ms with 60-second intervals
								// are both due, and the second is picked.
								if ((age = now - last) >= hits * 1000
										&& (age > longest || age == longest && hits > interval)) {
									longest = age;
									interval = hits;
									selected = entry;
								}
							}
						}
						// Non-default entries are considered only when no default entry is due,
						// and an interval of 0 excludes an entry.
						if (selected == null) {
							e = this.navis.elements();
							while (e.hasMoreElements()) {
								TreeNode entry = (TreeNode) e.nextElement();
								if (!"null".equals(entry.key)) {
									long last = ((Long) entry.children[1]).longValue();
									int hits;
									long age;
									if ((hits = entry.hits) != 0 && (age = now - last) >= hits * 1000
											&& (age > longest || age == longest && hits > interval)) {
										longest = age;
										interval = hits;
										selected = entry;
									}
								}
							}
						}
						if (selected == null) {
							updateUrl = null;
						} else {
							String url = (String) selected.children[0];
							if (this.pendingEntries != null) {
								this.pendingEntries.removeAllElements();
							}
							boolean isDefault = selected.key.equals("null");
							e = this.navis.elements();
							while (e.hasMoreElements()) {
								TreeNode entry = (TreeNode) e.nextElement();
								long last = ((Long) entry.children[1]).longValue();
								int hits = entry.hits;
								// Every entry with the same address as the chosen one is marked as
								// fetched now and queued in pendingEntries for the next report.
								// When the chosen entry is not a default one, entries with a
								// different interval that are not yet due are left out.
								if (!isDefault && entry.hits != selected.hits && now - last < hits * 1000
										|| !((String) entry.children[0]).equals(selected.children[0])) {
									continue;
								}
								entry.children[1] = new Long(now);
								this.pendingEntries.addElement(new Object[] { entry.key, entry.label });
							}
							// With an "init" entry present, default_us's age is set to one day
							// minus ten minutes; with the 86400-second interval set in load, it
							// becomes due again after ten more minutes.
							if (this.navis.containsKey("init")) {
								((TreeNode) this.navis.get("default_us")).children[1] = new Long(
										now - 86400000L + 600000L);
							}
							updateUrl = url;
						}
					}
					if (updateUrl != null) {
						// lastFetchTime changes only when a request is actually started, so a
						// check that finds nothing due does not delay the next one.
						this.lastFetchTime = System.currentTimeMillis();
						String host = updateUrl;
						if (updateUrl.startsWith("http://")) {
							host = updateUrl.substring(7);
						}
						int type = useCachedNav ? 61 : 62;
						Object[] request = ResourceResolver.buildRequest(host, type, 5);
						Document doc = ResourceResolver.createDocument(type);
						doc.setLevel(1);
						Object[] target = ResourceResolver.buildTarget(this.appHost.currentWindow(), null, 2, doc);
						this.appHost.startRequest(request, target);
						this.idle = true;
						return true;
					}
				}
			} catch (Throwable e) {
				this.idle = true;
				return false;
			}
			this.idle = true;
		}
		return false;
	}

	/**
	 * Stores the sidebar under record keys[17]. The layout is version byte 3 and the item count as
	 * a byte, then for each item the icon length and bytes, the title and the url. Each item's
	 * title and icon bytes are cleared after writing. Returns false when there are no items or on
	 * any error.
	 */
	public final boolean saveNavi(byte[] navi) {
		if (this.appHost.pendingUrls != null && this.appHost.pendingUrls.size() != 0) {
			ByteArrayOutputStream bos = null;
			DataOutputStream dos = null;
			try {
				bos = new ByteArrayOutputStream();
				dos = new DataOutputStream(bos);
				dos.writeByte(3);
				int size = this.appHost.pendingUrls.size();
				dos.writeByte(size);
				for (int i = 0; i < size; i++) {
					Object[] items = (Object[]) this.appHost.pendingUrls.elementAt(i);
					byte[] icon = (byte[]) items[4];
					dos.writeInt(icon.length);
					if (icon != null && icon.length > 0) {
						dos.write(icon);
					}
					String info = (String) items[3];
					String url = (String) items[0];
					dos.writeUTF(StorageState.nullToEmpty(info));
					dos.writeUTF(StorageState.nullToEmpty(url));
					// Only the lp_navi item carries the extra page state, which loadFromStorage
					// hands back to renderItem.
					if (suffixOf(url).equals("lp_navi")) {
						dos.write(navi);
					}
					items[3] = null;
					items[4] = null;
				}
				AppResources.saveRecord(AppResources.keys[17], bos.toByteArray());
			} catch (Exception e) {
				return false;
			} finally {
				StorageState.closeOutput(bos);
				StorageState.closeOutput(dos);
			}
			return true;
		}
		return false;
	}

	/**
	 * Captures a rendered page as bytes through saveState; returns null on failure.
	 */
	private static byte[] serializeState(Document d) {
		ByteArrayOutputStream bos = null;
		DataOutputStream dos = null;
		try {
			bos = new ByteArrayOutputStream();
			dos = new DataOutputStream(bos);
			d.saveState(dos, true);
			return bos.toByteArray();
		} catch (Exception e) {
			return null;
		} finally {
			StorageState.closeOutput(bos);
			StorageState.closeOutput(dos);
		}
	}

	/**
	 * Starts TaskThread job 22.
	 */
	public static void startWorker() {
		new TaskThread(22, null).start();
	}

	/**
	 * Deletes the keys[17] sidebar record that saveNavi writes.
	 */
	public static void clearCache() {
		AppResources.clearStore(AppResources.keys[17]);
	}

	/**
	 * Rebuilds the sidebar from the keys[17] record, which must start with version byte 3. Each
	 * item gets a new document, and the lp_navi item's page state is restored from the stream
	 * instead of being rendered. Returns false when the record is missing, empty, of another
	 * version or unreadable.
	 */
	public final boolean loadFromStorage() {
		Platform.ensureReady();
		ByteArrayInputStream bis = null;
		DataInputStream dis = null;
		try {
			byte[] data;
			if ((data = AppResources.readRecord(AppResources.keys[17])) == null || data.length <= 0
					|| data[0] != 3) {
				return false;
			}
			bis = new ByteArrayInputStream(data);
			dis = new DataInputStream(bis);
			dis.readByte();
			// The sidebar index is replaced before any items are added.
			this.appHost.sidebarIndex = null;
			this.appHost.sidebarIndex = new UiTimer(10, -124, this.appHost);
			byte count = dis.readByte();
			for (int i = 0; i < count; i++) {
				int size;
				byte[] icon = new byte[size = dis.readInt()];
				if (size > 0) {
					dis.read(icon);
				}
				String info = dis.readUTF();
				String url = dis.readUTF();
				Document d = Document.create(2, 4);
				// Items added here carry only url, image and document, without the title and icon
				// bytes.
				this.addNavi(info, url, icon, d, false);
				if (suffixOf(url).equals("lp_navi")) {
					this.renderItem(d, url, dis);
					this.appHost.onNaviLoaded();
				}
			}
			this.appHost.refreshSidebar();
		} catch (Throwable e) {
			return false;
		} finally {
			StorageState.closeInput(bis);
			StorageState.closeInput(dis);
		}
		return true;
	}

	/**
	 * Returns the text after the last ':' (char 58), or the whole string when there is none:
	 * "ext:lp:lp_navi" gives "lp_navi".
	 */
	private static String suffixOf(String url) {
		int pos = url.lastIndexOf(58);
		return url.substring(pos == -1 ? 0 : pos + 1, url.length());
	}

	/**
	 * Adds one sidebar item; an icon that cannot be decoded, or is missing, falls back to icon 29.
	 * The first image sets sidebarItemHeight to its height plus 8. With writeEnabled the item
	 * keeps its title and icon bytes, which saveNavi stores.
	 */
	private void addNavi(String title, String url, byte[] data, Document d, boolean writeEnabled) {
		Image img;
		try {
			img = StorageState.createImage(data, data.length);
		} catch (Exception e) {
			img = AppResources.iconImage(29);
		}
		if (img == null)
			img = AppResources.iconImage(29);
		if (AppContext.sidebarItemHeight == 0 && img != null)
			AppContext.sidebarItemHeight = (byte) (img.getHeight() + 8);
		Object[] items = writeEnabled ? new Object[] { url, img, d, title, data } : new Object[] { url, img, d };
		this.appHost.pendingUrls.addElement(items);
		// The sidebar index refers to the item by its position in pendingUrls.
		this.appHost.sidebarIndex.addItem(title, (byte) (this.appHost.pendingUrls.size() - 1), null);
	}

	/**
	 * Sets up a sidebar page for url and fills it. When dis is given, the saved state is restored
	 * from it; otherwise the navi entry named by the part after the url's last ':' is parsed.
	 * Returns the serialized lp_navi page when one was rendered from data, else null.
	 */
	private byte[] renderItem(Document d, String url, DataInputStream dis) {
		byte[] naviCache = null;
		d.setUrl(url);
		d.setBit(9);
		if ("ext:lp:lp_navi".equals(url))
			d.setBit(14);
		d.setBounds(0, AppContext.sidebarItemHeight, AppContext.screenWidth,
				AppContext.screenAreaHeight - AppContext.sidebarItemHeight);
		d.setViewSize(AppContext.contentWidth, AppContext.screenAreaHeight - d.headerHeight);
		if (dis == null) {
			String destUrl = suffixOf(url);
			TreeNode query = buildQueryNode();
			TreeNode node;
			// Only lp_navi falls back to the bundled data when navis has no entry.
			if ((node = StreamSource.parseFirst(this.navis, destUrl, query)) == null && "lp_navi".equals(destUrl)) {
				this.ensureCache();
				if (this.cachedNavis.size() > 0) {
					TreeNode cachedQuery = buildQueryNode();
					node = StreamSource.parseFirst(this.cachedNavis, destUrl, cachedQuery);
				}
			}
			if (node != null) {
				this.renderNavi(d, node);
				if ("lp_navi".equals(destUrl)) {
					naviCache = serializeState(d);
					this.appHost.onNaviLoaded();
				} else if ("lp_favor".equals(destUrl)) {
					d.setText(StringTable.getString(6));
					d.clear();
				}
			} else if ("lp_navi".equals(destUrl)) {
				this.appHost.buildDefaultNavi(d);
				this.appHost.onNaviLoaded();
			} else if ("lp_favor".equals(destUrl)) {
				CodecTimer favorites = new CodecTimer(this.appHost, null, 4);
				favorites.render(d);
				d.setPageView(favorites);
			}
			StorageState.releaseNode(node);
		} else {
			d.restoreState(dis, true);
		}
		d.docFlags |= 1;
		return naviCache;
	}

	/**
	 * Returns true without doing anything when forceReload is set, or when restoreFromStorage is
	 * set and pendingUrls already holds items. With restoreFromStorage it rebuilds all items from
	 * sl_side_bar, or from the bundled copy, and reports whether an lp_navi page was rendered.
	 * Otherwise it re-renders every existing item except lp_navi and returns true.
	 */
	private final boolean readSidebar(boolean forceReload, boolean restoreFromStorage) {
		if (!forceReload && (!restoreFromStorage || this.appHost.pendingUrls == null
				|| this.appHost.pendingUrls.size() <= 0)) {
			boolean loaded = false;
			byte[] naviCache = null;
			if (restoreFromStorage) {
				TreeNode titleQuery = buildTitleNode();
				TreeNode sideBarNode;
				if ((sideBarNode = StreamSource.parseFirst(this.navis, "sl_side_bar", titleQuery)) == null) {
					this.ensureCache();
					if (this.cachedNavis.size() > 0) {
						TreeNode cachedQuery = buildTitleNode();
						sideBarNode = StreamSource.parseFirst(this.cachedNavis, "sl_side_bar", cachedQuery);
					}
				}
				if (sideBarNode != null) {
					if (this.appHost.pendingUrls != null) {
						this.appHost.pendingUrls.removeAllElements();
					} else {
						this.appHost.pendingUrls = new Vector();
					}
					this.appHost.sidebarIndex = null;
					this.appHost.sidebarIndex = new UiTimer(10, -124, this.appHost);
					TreeNode item = StreamSource.child(sideBarNode, 0);
					do {
						try {
							TreeNode titleNode = StreamSource.child(item, 0);
							TreeNode urlNode = StreamSource.child(item, 1);
							TreeNode iconNode = StreamSource.child(item, 2);
							String title = (String) titleNode.value;
							String url = (String) urlNode.value;
							byte[] data = (byte[]) iconNode.value;
							Document frame = Document.create(2, 4);
							this.addNavi(title, url, data, frame, true);
							byte[] cache;
							if ((cache = this.renderItem(frame, url, null)) != null) {
								naviCache = cache;
								loaded = true;
							}
						} catch (Throwable e) {
						}
						item = item.lastChild;
					} while (item != null);
					this.appHost.refreshSidebar();
					if (naviCache != null) {
						// The last rendered lp_navi state goes to TaskThread job 21.
						new TaskThread(21, naviCache).start();
					}
				} else {
					// No sidebar data in navis or the bundled copy, so the sidebar is cleared.
					this.appHost.clearSidebar();
				}
				StorageState.releaseNode(sideBarNode);
			} else {
				for (int i = 0; i < this.appHost.pendingUrls.size(); i++) {
					Object[] items = (Object[]) this.appHost.pendingUrls.elementAt(i);
					String url = (String) items[0];
					if (!suffixOf(url).equals("lp_navi")) {
						Document frame = (Document) items[2];
						try {
							this.renderItem(frame, url, null);
						} catch (Exception e) {
						}
					}
				}
				loaded = true;
			}
			return loaded;
		}
		return true;
	}

	/**
	 * Resets store 2 and saves navis through AppResources.saveTable; reslist's value is cleared
	 * first so it is not saved. Returns false when navis is null or empty.
	 */
	private final boolean syncCache() {
		boolean success = false;
		if (this.navis != null && !this.navis.isEmpty()) {
			AppContext.resetStore(2, null);
			if (this.navis.containsKey("reslist")) {
				((TreeNode) this.navis.get("reslist")).value = null;
			}
			success = AppResources.saveTable(this.navis);
		}
		return success;
	}

	/**
	 * Sets row 1 on every entry; loadSearchNodes only parses entries whose row is -1.
	 */
	public final void markAllRead() {
		if (this.navis == null || this.navis.isEmpty())
			return;
		Enumeration nodes = this.navis.elements();
		while (nodes.hasMoreElements()) {
			((TreeNode) nodes.nextElement()).row = 1;
		}
	}

	/**
	 * Cache keyed "ext:lp:<domain>"; a miss loads the entry from AppResources and stores it under
	 * that key.
	 */
	public static TreeNode getLpNavi(String domain) {
		Object entry;
		if ((entry = AppContext.getCached(new StringBuffer().append("ext:lp:").append(domain).toString())) == null) {
			entry = AppResources.loadEntry(domain);
			AppContext.putCached(new StringBuffer().append("ext:lp:").append(domain).toString(), entry);
		}
		return (TreeNode) entry;
	}

	/**
	 * Matches the lower-cased host of url against trustedDomains, either exactly or as a
	 * subdomain: "x.example" accepts "m.x.example" but not "mx.example". An empty url gives false.
	 */
	public static final boolean isTrustedDomain(String url) {
		if (StorageState.isEmpty(url)) {
			return false;
		}
		int length = trustedDomains.length;
		String host = StorageState.lowerHost(url);
		for (int i = 0; i < length; i++) {
			if (host.equals(trustedDomains[i]) || host.endsWith(trustedDomains[i].startsWith(".") ? trustedDomains[i] : StorageState.concat(".", trustedDomains[i]))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Fills the host cache from a fixed domain list, keyed by String.hashCode, with level -127.
	 * safeLevelOf never expires level -127 entries, and saveSafeCache does not store their
	 * contents.
	 */
	public static void seedSafeCache() {
		String[] domains = new String[] { "163.com", "3g.cn", "baidu.com", "easou.com", "google.cn", "ifeng.com",
				"kaixin001.com", "kong.net", "lexun.com", "mop.com", "pp.cn", "qq.com", "renren.com", "shuqi.com",
				"sina.cn", "sina.com.cn", "sohu.com", "soso.com", "taobao.com", "tianya.cn", "tx.com.cn",
				"vendor-a.example", "vendor-nav.example", "vendor-web.example", "vendor-web-cn.example", "waptw.com",
				"yicha.cn", "google.com.hk" };
		short count = (short) domains.length;
		for (short i = 0; i < count; i++) {
			putSafeEntry(new Integer(domains[i].hashCode()), System.currentTimeMillis() + cacheTtl, -127);
		}
	}

	/**
	 * Reads the layout saveSafeCache writes: a short count, then a flag byte per record. Flag 0
	 * records carry the key, expiry and level; flag 1 records carry nothing more.
	 */
	public static void loadSafeCache(DataInputStream dis) {
		try {
			short count = dis.readShort();
			for (short i = 0; i < count; i++) {
				if (dis.readByte() == 0) {
					putSafeEntry(new Integer(dis.readInt()), dis.readLong(), dis.readByte());
				}
			}
		} catch (Exception e) {
		}
	}

	public static void saveSafeCache(DataOutputStream dos) throws IOException {
		dos.writeShort(safeCache.size());
		Enumeration keys = safeCache.keys();
		while (keys.hasMoreElements()) {
			Integer key = (Integer) keys.nextElement();
			byte[] entry;
			// Level -127 entries are written as a lone flag byte 1; all others as flag 0, the int
			// key and the 9-byte entry.
			if ((entry = (byte[]) safeCache.get(key))[8] != -127) {
				dos.writeByte(0);
				dos.writeInt(key.intValue());
				dos.write(entry);
				continue;
			}
			dos.writeByte(1);
		}
	}

	// entry layout: 8 bytes expiry time, 1 byte safety level
	private static void putSafeEntry(Object key, long expires, int level) {
		// A later put for the same host hash replaces the earlier entry.
		byte[] entry = new byte[9];
		entry[8] = (byte) level;
		StorageState.putLong(entry, expires);
		safeCache.put(key, entry);
	}

	/**
	 * Posts the page's url (twice) and title to the report address, safeServerUrls[2]. Pages
	 * without a url and ext: pages are skipped, and errors are swallowed.
	 */
	public static void reportUrl(Document page) {
		try {
			if (page == null || page.url == null || page.url.startsWith("ext:")) {
				return;
			}
			String url = page.url;
			String[] names = { "web_url", "x_back", "web_name" };
			String[] values = { url, url, page.getTitle() };
			AppContext context = AppContext.getInstance();
			Object[] request = ResourceResolver.buildPost(safeServerUrls[2], 1, 0, "UTF-8", null, 0, 0, names, values,
					null, null, null);
			Document doc = ResourceResolver.createDocument(0);
			Object[] target = ResourceResolver.buildSimpleTarget(context.currentWindow(), 3, doc);
			AppContext.getInstance().startRequest(request, target);
		} catch (Exception e) {
		}
	}

	/**
	 * Returns the cached level for the url's host. It returns -1 when the host is not cached or
	 * its entry has expired, in which case the entry is removed, and 0 for an empty url or host.
	 * The first character of the extracted host is dropped before hashing, as buildSafeQuery does.
	 */
	public static int safeLevelOf(String url) {
		if (StorageState.isEmpty(url)) {
			return 0;
		}
		String host;
		if ((host = StorageState.extractHost(url)) != null && host.length() > 0) {
			Integer key = new Integer(host.substring(1).hashCode());
			Object cached;
			if ((cached = safeCache.get(key)) != null) {
				byte[] entry;
				// Level -127 entries ignore the expiry time.
				if ((entry = (byte[]) cached)[8] == -127 || StorageState.getLong(entry) > System.currentTimeMillis()) {
					return entry[8];
				}
				safeCache.remove(key);
			}
			return -1;
		}
		return 0;
	}

	/**
	 * Returns text 217 followed by the text for a level from 0 to 3, so level 2 gives text 217
	 * plus text 219; any other level is caught and yields "".
	 */
	public static String safeText(int level) {
		String[] texts = { StringTable.getString(217), StringTable.getString(218), StringTable.getString(219), StringTable.getString(220) };
		try {
			return StorageState.concat(texts[0], texts[level]);
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Builds an encoded query for one host with app info, fixed fields, the host and an optional
	 * referer, which is a null slot when empty. No header is added; null is returned when writing
	 * fails.
	 */
	public static byte[] buildSafeQuery(String url, String referer) {
		String host = StorageState.extractHost(url).substring(1);
		TreeNode query = new TreeNode();
		TreeNode appInfo = buildAppInfo((byte) 2);
		TreeNode clientNode = newNode(2, (byte) 2, (byte) 12, "uc-java");
		TreeNode zeroText = newNode(3, (byte) 1, (byte) 12, "0");
		TreeNode zeroNode = newNode(4, (byte) 2, (byte) 1, new Integer(0));
		TreeNode codeNode = newNode(5, (byte) 1, (byte) 1, new Integer(1066));
		TreeNode hostNode = newNode(6, (byte) 2, (byte) 12, host);
		TreeNode refererNode = StorageState.notEmpty(referer) ? newNode(7, (byte) 1, (byte) 12, referer) : null;
		TreeNode emptyNode = newNode(8, (byte) 1, (byte) 12, "");
		query.value = new Object[] { appInfo, clientNode, zeroText, zeroNode, codeNode, hostNode, refererNode,
				emptyNode };
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);
		byte[] ret = null;
		try {
			StreamSource.write(dos, query);
			return StorageState.encodeBytes(bos.toByteArray());
		} catch (Exception e) {
			return ret;
		} finally {
			try {
				bos.close();
				dos.close();
			} catch (Exception e) {
			}
			StorageState.releaseNode(query);
		}
	}

	/**
	 * Reads one reply. The header is tag 141 (the byte is masked so it compares as unsigned), a
	 * skipped byte, the encoded flag, another skipped byte and 12 reserved bytes. The last two
	 * body bytes are left out before parsing. The level and host found are cached for cacheTtl;
	 * returns true only when an entry was stored.
	 */
	public static boolean readSafeResponse(DataInputStream dis) {
		TreeNode response = null;
		boolean done = false;
		ByteArrayInputStream bis = null;
		DataInputStream body = null;
		try {
			int tag = dis.readByte() & 0xff;
			if (tag == 141) {
				dis.readByte();
				boolean encoded = dis.readByte() == 1;
				dis.readByte();
				dis.skipBytes(12);
				byte[] data = StorageState.readAll(dis, -1, 512);
				if (encoded) {
					StorageState.decodeBytes(data);
				}
				bis = new ByteArrayInputStream(data, 0, data.length - 2);
				body = new DataInputStream(bis);
				TreeNode levelSchema = newNode(1, (byte) 2, (byte) 1, null);
				TreeNode textSchema = newNode(2, (byte) 2, (byte) 12, null);
				TreeNode hostSchema = newNode(3, (byte) 2, (byte) 12, null);
				TreeNode schema = new TreeNode();
				schema.state = 14;
				schema.value = new Object[] { levelSchema, textSchema, hostSchema };
				response = schema;
				StreamSource.read(body, response);
				TreeNode levelNode;
				// A level that is not an Integer is stored as -1, which safeLevelOf reports the
				// same way as an unknown host.
				int level = (levelNode = StreamSource.child(response, 0)).value instanceof Integer
						? ((Integer) levelNode.value).intValue()
						: -1;
				TreeNode hostNode;
				String host = (hostNode = StreamSource.child(response, 2)).value instanceof String
						? (String) hostNode.value
						: "";
				putSafeEntry(new Integer(host.hashCode()), System.currentTimeMillis() + cacheTtl, level);
				done = true;
			}
		} catch (Exception e) {
			return done;
		} finally {
			try {
				body.close();
				bis.close();
			} catch (Exception e) {
			}
			StorageState.releaseNode(response);
		}
		return done;
	}

	/**
	 * True when checking is enabled, the cache has a lifetime, fewer than 40 checks ran in the
	 * current hour window, hitCount is below 3, a process address is set and the url's host is not
	 * cached. The window restarts after 3600000 ms; this method does not raise rateCount or
	 * hitCount.
	 */
	public static final boolean needsSafeCheck(String url) {
		if (System.currentTimeMillis() - rateWindowStart > 3600000L) {
			rateWindowStart = System.currentTimeMillis();
			rateCount = 0;
		}
		if (AppResources.safeCheckEnabled && cacheTtl > 0L && rateCount < 40 && hitCount < 3
				&& StorageState.notEmpty(safeServerUrls[0]) && safeLevelOf(url) == -1) {
			return true;
		}
		return false;
	}

	/**
	 * Adds a text control one line plus 7 pixels high, numbered after the current node's children,
	 * then moves the focus to focus.
	 */
	public static void drawItem(Document page, String text, int focus) {
		int height = StorageState.fontHeight(page.font) + 7;
		SizeTable style = new SizeTable();
		style.put(42, 100000, (byte) 1);
		style.put(60, 115, (byte) 16);
		page.applySizes(style);
		ItemPainter.addControl(page, 62, 100, height, new Object[] { page.currentNode,
				new Integer(page.currentNode.childCount + 1), text, new Byte((byte) 62) });
		SizeTable buttonStyle = new SizeTable();
		buttonStyle.put(41, 2000, (byte) 9);
		page.applySizes(buttonStyle);
		page.setFocus(1, focus);
	}

	/**
	 * Adds a control as wide as the content and one line plus 8 pixels high.
	 */
	public static void addUrlBox(Document page) {
		ItemPainter.addControl(page, 52, AppContext.contentWidth, StorageState.fontHeight(page.font) + 8, null);
	}

	/**
	 * Inserts a built-in widget named in the page markup. Names are compared in lower case, except
	 * my_navi, which must match exactly and is reached only when the name is not traffic_stat;
	 * unknown names add nothing.
	 */
	public static void renderWidget(Document page, String name) {
		if (name == null) {
			return;
		}
		String lower = name.toLowerCase();
		if ("logo_pic".equals(lower)) {
			page.appendEndMark();
			Image image = StorageState.loadImage("29");
			page.addValueNodeWithFlags(StorageState.toBytes("ext:li:29"), null, null, image.getWidth(), image.getHeight(), 3);
			page.appendEndMark();
			return;
		}
		if ("search_box".equals(lower)) {
			addSearchButtons(page);
			SizeTable style = new SizeTable();
			style.put(42, 35000, (byte) 1);
			style.put(23, 3000, (byte) 1);
			style.put(60, 115, (byte) 16);
			page.applySizes(style);
			// The search field is three eighths of the content width, so 240 gives 90.
			ItemPainter.addControl(page, 61, AppContext.contentWidth * 3 >> 3,
					StorageState.fontHeight(page.font) + 8, null);
			return;
		}
		if ("url_box".equals(lower)) {
			SizeTable style = new SizeTable();
			style.put(42, 62000, (byte) 1);
			style.put(60, 115, (byte) 16);
			page.applySizes(style);
			addUrlBox(page);
			page.closeBlock();
			return;
		}
		if ("favor_admin".equals(lower)) {
			CodecTimer favorites = new CodecTimer(AppContext.getInstance(), null, 4);
			favorites.prepare();
			favorites.renderTo(page);
			page.setPageView(favorites);
			return;
		}
		if ("traffic_stat".equals(lower)) {
			// Read-only pages get no traffic block.
			if (!page.isReadOnly()) {
				int height = StorageState.fontHeight(page.font);
				page.applyStyle("background-color:#C7CEFA");
				page.openBlock();
				page.setCurrentRect(0, 0, page.viewWidth, height);
				page.appendChars(StringTable.getString(61).toCharArray());
				page.setLastChildRect(0, 0, page.viewWidth, height);
				page.closeBlock();
				page.openBlock();
				page.setCurrentRect(0, 0, page.viewWidth, height);
				page.appendChars("\u00bb".toCharArray());
				page.appendChars(StorageState.formatSize(AppContext.trafficBytes).toCharArray());
				page.setLastChildRect(0, 0, page.viewWidth, height);
				page.closeBlock();
				page.appendEndMark();
				return;
			}
		} else {
			if ("ver_info".equals(lower)) {
				page.appendEndMark();
				StringBuffer buffer = new StringBuffer();
				// One line with product, version, platform code, sub-version, release tag and a
				// fixed build number.
				buffer.append(AppContext.product).append(" V").append(AppContext.version).append(" ").append("JAVA")
						.append(" pf").append(AppContext.platformCode).append(" (").append(AppContext.subVersion)
						.append(") ").append(AppContext.releaseTag).append(" (Build").append("11071411").append(")");
				page.appendChars(buffer.toString().toCharArray());
				page.appendEndMark();
				return;
			}
			if ("my_navi".equals(name)) {
				QuickLinkStore.getInstance().layoutIcons(page);
			}
		}
	}

	/**
	 * Wraps renderHistoryItems in an auto block and a list.
	 */
	public static void renderHistory(Document page) {
		page.openAuto();
		page.openList();
		page.appendEndMark();
		renderHistoryItems(page, AppContext.historyList);
		page.appendEndMark();
		page.closeBlock();
		page.closeAuto();
	}

	/** Stores the visited pages (AppContext.historyList) in their record: count, then title, url, connect type. */
	public static void saveHistory() {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);
			Vector items = AppContext.historyList;
			dos.writeInt(items.size());
			for (int i = 0; i < items.size(); i++) {
				TreeNode item = (TreeNode) items.elementAt(i);
				dos.writeUTF(item.key);
				dos.writeUTF(item.label);
				dos.writeByte(item.state);
			}
			// Closing flushes the stream before the bytes are taken; a write error skips saving.
			dos.close();
			AppResources.saveHistory(bos.toByteArray(), true);
		} catch (IOException e) {
		}
	}

	/** Reads the visited pages saveHistory stored into AppContext.historyList. */
	public static void loadHistory() {
		byte[] data = AppResources.loadHistory();
		if (data == null) {
			return;
		}
		try {
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
			// Entries are appended to historyList without clearing it first; a record that ends
			// early keeps the entries read so far.
			for (int i = dis.readInt(); i > 0; i--) {
				TreeNode item = new TreeNode();
				item.key = dis.readUTF();
				item.label = dis.readUTF();
				item.state = dis.readByte();
				AppContext.historyList.addElement(item);
			}
		} catch (IOException e) {
		}
	}

	/**
	 * Lists items newest first, starting from the end of the vector, with alternating row colours.
	 * Titles are cut to the view width minus two '>' widths. An item with state 0 links through
	 * "ext:e:", any other through "ext:a:".
	 */
	public static void renderHistoryItems(Document page, Vector items) {
		if (page != null && items != null) {
			int index = items.size();
			int arrowWidth = StorageState.charWidth(page.font, '>');
			int width = page.viewWidth - (arrowWidth << 1);
			index--;
			int row = 0;
			// newest entries first, with alternating row colours
			while (index >= 0) {
				TreeNode item = (TreeNode) items.elementAt(index);
				page.applyStyle(new StringBuffer().append("background-color:#")
						.append(Integer.toHexString(row % 2 == 0 ? AppResources.valueTable[309] : AppResources.valueTable[308]))
						.append(";padding:3px 0;").toString());
				page.openBlock();
				String title = StorageState.truncate(item.key, width, page.font, "...");
				page.appendChars(new char[] { '>' });
				page.addAnchorText(StorageState.concat(item.state == 0 ? "ext:e:" : "ext:a:", item.label), null);
				page.applyStyle(Document.linkTag);
				page.appendChars(title.toCharArray());
				page.closeAnchor();
				page.closeBlock();
				index--;
				row++;
			}
		}
	}

	/**
	 * Adds two links only for the name "favoinfo", compared case-insensitively.
	 */
	public static void renderFavoInfo(Document page, String name) {
		if (name.toLowerCase().equals("favoinfo")) {
			page.addAnchorText("ext:upload_favo", null);
			page.applyStyle(Document.linkTag);
			page.appendChars(StringTable.getString(95).toCharArray());
			page.closeAnchor();
			page.appendEndMark();
			page.addAnchorText("u:bsd", null);
			page.applyStyle(Document.linkTag);
			page.appendChars(StringTable.getString(96).toCharArray());
			page.closeAnchor();
			page.appendEndMark();
		}
	}

	/**
	 * Flag bit 7 is set only while the cached entry is parsed and rendered.
	 */
	public final void renderCached(Document page, String name, AppContext context) {
		page.setFlagBit(7);
		context.prepareCache();
		TreeNode query = buildQueryNode();
		Vector result = StreamSource.parseCached(context.cacheTable(), name, query, context);
		TreeNode node = null;
		if (result != null && result.size() > 0) {
			node = (TreeNode) result.elementAt(0);
		}
		if (node != null) {
			this.renderNavi(page, node);
			StorageState.releaseNode(node);
		}
		page.clearFlagBit(7);
	}

	/**
	 * The pager is as wide as the larger screen side and one line plus 6 pixels high.
	 */
	public static void addPager(Document page, int current, int total) {
		ItemPainter.addControl(page, 59, Math.max(AppContext.screenHeight, AppContext.screenWidth),
				StorageState.fontHeight(page.font) + 6, new Object[] { new Integer(current), new Integer(total) });
	}

	public static void addSearchButtons(Document page) {
		SizeTable style = new SizeTable();
		style.put(38, 4000, (byte) 9);
		style.put(41, 2000, (byte) 1);
		style.put(40, 4000, (byte) 9);
		style.put(39, 2000, (byte) 1);
		page.applySizes(style);
		ItemPainter.addSearchButton(page);
	}

	/**
	 * Appends one line of text for each set flag bit (1, 2, 4, 8, 16, 32); bit 1 is bold, and bit
	 * 32 ends without a line break.
	 */
	public static void renderSafeInfo(Document page, int flags) {
		if (StorageState.hasFlag(flags, 1)) {
			page.appendEndMark();
			page.applyStyle("font-weight:bold;");
			page.appendChars(StorageState.concat(" ", StringTable.getString(69)).toCharArray());
			page.appendEndMark();
		}
		if (StorageState.hasFlag(flags, 2)) {
			page.appendChars(StorageState.concat(" ", StringTable.getString(111), StringTable.getString(113)).toCharArray());
			page.appendEndMark();
		}
		if (StorageState.hasFlag(flags, 4)) {
			page.appendChars(StorageState.concat(" ", StringTable.getString(4), StringTable.getString(114)).toCharArray());
			page.appendEndMark();
		}
		if (StorageState.hasFlag(flags, 8)) {
			page.appendChars(StorageState.concat(" ", StringTable.getString(25), StringTable.getString(115)).toCharArray());
			page.appendEndMark();
		}
		if (StorageState.hasFlag(flags, 16)) {
			page.appendChars(StorageState.concat(" ", StringTable.getString(118)).toCharArray());
			page.appendEndMark();
		}
		if (StorageState.hasFlag(flags, 32)) {
			page.appendChars(StorageState.concat(" ", StringTable.getString(25), StringTable.getString(119)).toCharArray());
		}
	}

	/**
	 * Records the current node's last child as the pending anchor, then sets alignMode 0 to 3 for
	 * "normol", "top", "center" and "bottom"; any other value leaves alignMode as it was.
	 */
	public static void setAnchorAlign(Document page, String align) {
		page.pendingNode = page.currentNode;
		page.pendingFocus = page.currentNode.childCount - 1;
		if ("normol".equals(align)) {
			page.alignMode = 0;
			return;
		}
		if ("top".equals(align)) {
			page.alignMode = 1;
			return;
		}
		if ("center".equals(align)) {
			page.alignMode = 2;
			return;
		}
		if ("bottom".equals(align)) {
			page.alignMode = 3;
		}
	}

	/**
	 * Request tree for the quick-link store: app and system info, both item sizes, the first image
	 * extension, and all names chained behind an empty first node.
	 */
	public final TreeNode buildSidebarNode() {
		TreeNode t = new TreeNode();
		QuickLinkStore store = QuickLinkStore.getInstance();
		TreeNode appInfo = buildAppInfo((byte) 1);
		TreeNode systemInfo = buildSystemInfo((byte) 1);
		TreeNode firstVersion = newNode(3, (byte) 1, (byte) 1, new Integer(store.itemSize[0]));
		TreeNode secondVersion = newNode(4, (byte) 1, (byte) 1, new Integer(store.itemSize[1]));
		TreeNode idNode = newNode(5, (byte) 1, (byte) 12, QuickLinkStore.imageExtensions[0]);
		Vector names = store.getNames();
		TreeNode tail = new TreeNode();
		appendNodes(names.elements(), tail);
		t.state = 14;
		t.value = new Object[] { appInfo, systemInfo, firstVersion, secondVersion, idNode, tail };
		return t;
	}

	/**
	 * Keeps one message per id (field 1): a message with a known id replaces the old one in place,
	 * otherwise it is appended.
	 */
	private void queueMessage(Object[] message) {
		for (int i = 0; i < this.messageQueue.size(); i++) {
			if (((Byte) ((Object[]) this.messageQueue.elementAt(i))[1]).byteValue() == ((Byte) message[1]).byteValue()) {
				this.messageQueue.setElementAt(message, i);
				return;
			}
		}
		this.messageQueue.addElement(message);
	}

	public final boolean hasMessages() {
		if (this.messageQueue != null && this.messageQueue.size() > 0) {
			return true;
		}
		return false;
	}

	/**
	 * Shows the oldest queued message. With reuse it uses the current window after clearing its
	 * pages; otherwise it opens and pushes a new window. Soft keys come from the message's texts.
	 * Without a right text, the right key is string 380 with -55 when more messages remain, else
	 * string 379 with -54, and a left key with string 379 is added only when more remain.
	 */
	public final void showBcMessage(boolean reuse) {
		if (!this.hasMessages()) {
			return;
		}
		TreeNode body = null;
		try {
			AppContext context = AppContext.getInstance();
			ItemPainter window;
			if (reuse) {
				(window = context.currentWindow()).pages.removeAllElements();
			} else {
				window = new ItemPainter(context, (byte) 12);
			}
			Document doc = Document.create(2, 4);
			doc.setAlign(2);
			Object[] data = null;
			if (this.hasMessages()) {
				data = (Object[]) this.messageQueue.elementAt(0);
				this.messageQueue.removeElementAt(0);
			}
			// Once the queue is empty the notice stops; outside ui mode 1 a default notice is
			// shown again when screenState is 0.
			if (!this.hasMessages()) {
				if (AppResources.uiMode == 1) {
					ItemPainter.stopNotice();
				} else {
					ItemPainter.stopNotice();
					if (AppContext.screenState == 0) {
						ItemPainter.showNotice(StorageState.defaultTitle(), null, 1, 0);
					}
				}
			}
			body = (TreeNode) data[0];
			// The body node is detached from the message so that finally can release it.
			data[0] = null;
			this.renderNavi(doc, body);
			doc.setBounds(0, AppContext.sidebarItemHeight, AppContext.screenWidth,
					AppContext.screenAreaHeight - AppContext.sidebarItemHeight);
			doc.setViewSize(AppContext.contentWidth, AppContext.screenAreaHeight - doc.headerHeight);
			window.setDocument(doc);
			ActionCommand left = null;
			String rightText = (String) data[4];
			String leftText = (String) data[2];
			boolean more = false;
			ActionCommand right;
			if (StorageState.notEmpty(rightText)) {
				right = new ActionCommand(rightText, (short) -53, (String) data[5]);
			} else {
				more = this.hasMessages();
				right = new ActionCommand(more ? StringTable.getString(380) : StringTable.getString(379),
						more ? (short) -55 : (short) -54);
			}
			if (StorageState.notEmpty(leftText)) {
				left = new ActionCommand(leftText, (short) -52, (String) data[3]);
			} else if (more) {
				left = new ActionCommand(StringTable.getString(379), (short) -54);
			}
			window.setSoftKeys(left, right);
			if (!reuse) {
				context.pushWindow(window);
			}
			context.repaint();
		} catch (Exception e) {
			return;
		} finally {
			StorageState.releaseNode(body);
		}
	}

	/**
	 * When push mode is on, parses bc_msg into queued messages of {body node, id byte, left text,
	 * left arg, right text, right arg}. It then vibrates, plays a sound, shows a notice and sets
	 * alertFlags bit 8. The entry's value is cleared in finally, so each payload is processed
	 * once.
	 */
	private void applyBcMsg() {
		TreeNode entry = (TreeNode) this.navis.get("bc_msg");
		if (AppResources.pushMode != 0 && entry != null) {
			try {
				TreeNode schema = new TreeNode();
				TreeNode body = newNode(1, (byte) 2, (byte) 14, buildQueryNode().value);
				TreeNode id = newNode(2, (byte) 2, (byte) 1, null);
				TreeNode leftText = newNode(3, (byte) 1, (byte) 12, null);
				TreeNode leftArg = newNode(4, (byte) 1, (byte) 12, null);
				TreeNode rightText = newNode(5, (byte) 1, (byte) 12, null);
				TreeNode rightArg = newNode(6, (byte) 1, (byte) 12, null);
				TreeNode group = newNode(1, (byte) 3, (byte) 14,
						new Object[] { body, id, leftText, leftArg, rightText, rightArg });
				schema.state = 14;
				schema.value = new Object[] { group };
				Vector parsed;
				if ((parsed = StreamSource.parse(this.navis, "bc_msg", schema)) == null || parsed.size() == 0) {
					return;
				}
				if (this.messageQueue == null) {
					this.messageQueue = new Vector();
				}
				TreeNode result = (TreeNode) parsed.elementAt(0);
				parsed.removeAllElements();
				for (TreeNode message = StreamSource.child(result, 0); message != null; message = message.lastChild) {
					Object[] data = new Object[6];
					data[0] = StreamSource.child(message, 0);
					TreeNode idNode = StreamSource.child(message, 1);
					data[1] = new Byte(((Integer) idNode.value).byteValue());
					TreeNode node = StreamSource.child(message, 2);
					data[2] = node == null ? null : (String) node.value;
					node = StreamSource.child(message, 3);
					data[3] = node == null ? null : (String) node.value;
					node = StreamSource.child(message, 4);
					data[4] = node == null ? null : (String) node.value;
					node = StreamSource.child(message, 5);
					data[5] = node == null ? null : (String) node.value;
					this.queueMessage(data);
				}
				if (this.hasMessages()) {
					AppContext.getInstance().display.vibrate(1000);
					try {
						AlertType.INFO.playSound(AppContext.getInstance().display);
					} catch (Exception ex) {
					}
					Image img = AppResources.iconImage(54);
					if (AppResources.uiMode == 1) {
						ItemPainter.showNotice(null, img, 0, 1);
					} else {
						ItemPainter.stopNotice();
						ItemPainter.showNotice(StringTable.getString(394), img, 0, 1);
					}
					this.appHost.alertFlags |= 8;
				}
			} catch (Exception e) {
			} finally {
				entry.value = null;
			}
		}
	}

	/**
	 * True only when the app is not busy, the current window is in mode 0, push mode is 1 and a
	 * message is queued.
	 */
	public final boolean canShowBc() {
		AppContext context = AppContext.getInstance();
		ItemPainter window = context.currentWindow();
		if (context.isBusy()) {
			return false;
		}
		if (window.mode == 0 && AppResources.pushMode == 1 && this.hasMessages()) {
			return true;
		}
		return false;
	}

	public final void refreshBc() {
		if (this.canShowBc()) {
			this.showBcMessage(false);
		}
	}

	/**
	 * Returns field 1 of the selected search item, which loadSearchNodes fills with the url.
	 */
	public final String currentTitle() {
		Object[] item;
		if ((item = this.findCurrent()) != null && item.length > 1) {
			return (String) item[1];
		}
		return null;
	}

	public final Image currentImage() {
		Object[] item;
		if ((item = this.findCurrent()) == null) {
			return null;
		}
		Object image;
		if ((image = item[2]) != null) {
			return (Image) image;
		}
		return null;
	}

	/**
	 * Linear search of searchItems for the name equal to currentKey; null when nothing is selected
	 * or found.
	 */
	private final Object[] findCurrent() {
		if (StorageState.notEmpty(this.currentKey) && this.searchItems != null && this.searchItems.size() > 0) {
			for (int i = 0; i < this.searchItems.size(); i++) {
				Object[] item = (Object[]) this.searchItems.elementAt(i);
				if (this.currentKey.equals(item[0])) {
					return item;
				}
			}
		}
		return null;
	}

	/**
	 * -1 selects the first item; other positions wrap around, so 4 with 3 items gives 1.
	 */
	public final void selectIndex(int position) {
		if (this.searchItems != null && this.searchItems.size() > 0) {
			int index = position == -1 ? 0 : position % this.searchItems.size();
			this.currentKey = (String) ((Object[]) this.searchItems.elementAt(index))[0];
		}
	}

	/**
	 * Builds the short share form, which posts to weiboIndex. It holds hidden title and url
	 * fields, a content area, a file field (jpg, png or gif up to 1048576 bytes) and one radio
	 * button per share type, with selectedType checked. wapFlag is sent as "1" or "0".
	 */
	private Document buildShareForm(String title, String url, String contentText, String content, boolean wapFlag) {
		Document frame = Document.create(2, 3);
		frame.setLevel(1);
		frame.setAlign(2);
		frame.clear();
		frame.setText(StringTable.getString(367));
		frame.setUrl("ext:lp:lp_share");
		frame.setMargins(StorageState.packPair(0, 8));
		frame.openAuto();
		frame.applyStyle(
				"background-color:#D7EEFF;border-bottom-color:#C5E6FA;border-style:0 0 1px;border-width:0 0 1px;margin:0 0 2px; padding:2px 0;");
		frame.openBlock();
		Image img = AppResources.iconImage(63);
		frame.addValueNodeWithFlags(StorageState.toBytes("ext:li:63"), null, null, img.getWidth(), img.getHeight(), 3);
		frame.applyStyle("color:#373737;font-size:small;font-weight:bold;");
		frame.addString(StringTable.getString(166));
		frame.closeBlock();
		frame.appendEndMark();
		frame.applyStyle(
				"background-color:#F7FAFC;border-top-color:#E3ECF1;border-bottom-color:#E3ECF1;border-style:1px 0;border-width:1px 0;padding:5px 0;");
		frame.openBlock();
		int len = frame.viewWidth - 4;
		if (StorageState.notEmpty(title)) {
			frame.addString(StorageState.truncate(title, len, frame.font, "..."));
			frame.appendEndMark();
		}
		if (StorageState.notEmpty(url)) {
			String shortUrl = StorageState.truncate(url, len, frame.font, "...");
			frame.applyStyle("color:#1874CD;");
			frame.addString(shortUrl);
		}
		int id = frame.addFormText(weiboIndex, 1, 1, "UTF-8", null);
		frame.addHiddenInputText(id, "title", null, title);
		frame.addHiddenInputText(id, "url", null, url);
		frame.addTextArea(id, "content", null, contentText, content, frame.font, 4, 500, -1, 2, 1, false);
		frame.addHiddenInputText(id, "page_content", null, null);
		frame.addFileFieldText(id, "file", null, null, StorageState.toBytes(StringTable.getString(406)), "jpg,png,gif", 1048576,
				frame.font, 0, 8);
		frame.closeBlock();
		frame.appendEndMark();
		frame.applyStyle(
				"background-color:#D7EEFF;border-bottom-color:#C5E6FA;border-style:0 0 1px;border-width:0 0 1px;margin:0 0 2px; padding:2px 0;");
		frame.openBlock();
		frame.applyStyle("color:#373737;font-weight:bold;");
		frame.addString(StringTable.getString(167));
		frame.closeBlock();
		// Each icon is a value node named s0, s1 and so on by share-type position.
		for (int i = 0; i < this.shareTypes.size(); ++i) {
			Object[] options = (Object[]) this.shareTypes.elementAt(i);
			frame.addRadioText(id, "type", (String) options[1], i == this.selectedType);
			frame.addValueNode(StorageState.toBytes(new StringBuffer().append("s").append(i).toString()), null,
					(byte[]) options[2]);
			frame.addString((String) options[0]);
			frame.appendEndMark();
		}
		frame.addHiddenInputText(id, "wap", null, wapFlag ? "1" : "0");
		frame.closeAuto();
		return frame;
	}

	/**
	 * Builds the configurable share form, which posts to postUrl. The share type is fixed by id as
	 * a hidden field instead of radio buttons, and typeIndex only chooses the header icon. The
	 * content area starts with contentText, or with content when contentText is empty.
	 */
	private Document buildShareFormFull(String title, String url, String contentText, String content, boolean wapFlag,
			int id, String pageTitle, int typeIndex, int maxLength, String postUrl, String titleUrl, boolean canAttach,
			String headerText, String footerText, String hintText) {
		Document frame = Document.create(2, 3);
		frame.setLevel(1);
		frame.setAlign(2);
		frame.clear();
		frame.setText(pageTitle);
		frame.setUrl("ext:lp:lp_share");
		frame.setMargins(StorageState.packPair(0, 8));
		frame.openAuto();
		frame.setSlot(3, 14151423);
		frame.setSlot(13, Document.packStyleCode(0));
		frame.setSlot(11, Document.packTypeCode(0, 1));
		frame.setSlot(18, 12969722);
		frame.setSlot(9, Document.packTypeCode(0, 2));
		frame.setSlot(10, Document.packTypeCode(2, 2));
		frame.openBlock();
		Image icon = null;
		byte[] sharetypeIcon = null;
		byte[] imgData = null;
		// A missing or out-of-range typeIndex leaves the header without an icon.
		try {
			Object[] opt;
			if ((opt = (Object[]) this.shareTypes.elementAt(typeIndex)) != null) {
				if ((imgData = (byte[]) opt[2]) != null) {
					icon = StorageState.createImage(imgData, imgData.length);
				}
				sharetypeIcon = StorageState.toBytes((String) opt[1]);
			}
		} catch (Exception e) {
		}
		frame.addValueNodeSized(sharetypeIcon, null, imgData, icon == null ? 0 : icon.getWidth(), icon == null ? 0 : icon.getHeight());
		frame.setSlot(2, 3618615);
		frame.addString(headerText);
		frame.closeBlock();
		frame.appendEndMark();
		frame.setSlot(3, 16251644);
		frame.setSlot(13, Document.packStyleCode(1));
		frame.setSlot(11, Document.packTypeCode(1, 1));
		frame.setSlot(18, 14937329);
		frame.setSlot(16, 14937329);
		frame.setSlot(10, Document.packTypeCode(5, 5));
		frame.openBlock();
		int form = frame.addFormText(postUrl, 1, 1, "UTF-8", null);
		frame.addHiddenInputText(form, "title", null, title);
		frame.addHiddenInputText(form, "url", null, url);
		frame.appendEndMark();
		frame.setSlot(2, 255);
		frame.setSlot(8, 103);
		frame.openBlock();
		frame.addAnchorText(titleUrl, null);
		frame.addString(StringTable.getString(111));
		frame.closeAnchor();
		frame.appendEndMark();
		frame.closeBlock();
		frame.addTextArea(form, "content", null, StorageState.notEmpty(contentText) ? contentText : content, null,
				frame.font, 4, maxLength, -1, 2, 1, false);
		if (canAttach) {
			frame.addFileFieldText(form, "file", null, null, StorageState.toBytes(StringTable.getString(406)), "jpg,png,gif",
					1048576, frame.font, 0, 8);
			frame.appendEndMark();
		}
		frame.closeBlock();
		frame.openBlock();
		frame.setSlot(2, 3618615);
		frame.addString(footerText);
		frame.appendEndMark();
		frame.addString(hintText);
		frame.appendEndMark();
		frame.closeBlock();
		frame.openBlock();
		frame.addHiddenInputText(form, "type", null, new StringBuffer().append("").append(id).toString());
		frame.addHiddenInputText(form, "wap", null, wapFlag ? "1" : "0");
		frame.closeBlock();
		frame.closeAuto();
		return frame;
	}

	/**
	 * Short form with a 500-character limit and attachments allowed.
	 */
	public final void share(String title, String url, String contentText, int id) {
		this.shareWithParams(title, url, contentText, id, -1, null, -1, 500, null, null, true, null, null, null);
	}

	public final void shareWithParams(String title, String url, String contentText, int id, int atype,
			String pageTitle, int typeIndex, int maxLength, String postUrl, String titleUrl, boolean canAttach,
			String headerText, String footerText, String hintText) {
		// the form (and so its action) is chosen by atype below: the short form posts to the share
		// index, the full form to postUrl
		if (this.shareTypes != null && (atype == -1 ? !StorageState.isEmpty(weiboIndex) : !StorageState.isEmpty(postUrl))) {
			AppContext context = AppContext.getInstance();
			ItemPainter window = context.currentWindow();
			String content = null;
			if (window == null) {
				return;
			}
			Document document = window.getDocument();
			boolean queryPending = false;
			boolean external = false;
			// id 15 shows nothing.
			if (id != 15) {
				if (StorageState.notEmpty(url)) {
					external = !UrlUtil.isClientPage(url);
					// queryPending is true for sharable urls, or for id 8 when the page has
					// images, media or links.
					queryPending = UrlUtil.isSharable(url)
							|| id == 8 && (document.hasImages() || document.hasMedia() || document.hasLinks());
				}
				// id 8 with something to share: the text selection becomes the content. External
				// pages prefill texts 404 and 405 (short form) or "title url" (full form). Client
				// pages prefill texts 403 and 405, or nothing in the full form, and drop title and
				// url.
				if (id == 8 && queryPending) {
					content = CodecHandler.getInstance().getSelection();
					if (external) {
						if (atype == -1) {
							contentText = new StringBuffer().append(StringTable.getString(404)).append(StringTable.getString(405))
									.toString();
						} else {
							contentText = StorageState.concat(title,
									new StringBuffer().append(" ").append(url).toString());
						}
					} else {
						if (atype == -1) {
							contentText = new StringBuffer().append(StringTable.getString(403)).append(StringTable.getString(405))
									.toString();
						} else {
							contentText = null;
							content = null;
						}
						title = null;
						url = null;
					}
				}
				// Both texts are cut to maxLength characters, so 600 characters with a limit of
				// 500 keep the first 500.
				if (StorageState.notEmpty(contentText) && contentText.length() > maxLength) {
					contentText = contentText.substring(0, maxLength);
				}
				if (StorageState.notEmpty(content) && content.length() > maxLength) {
					content = content.substring(0, maxLength);
				}
				Document frame;
				if (atype == -1) {
					frame = this.buildShareForm(title, url, contentText, content, queryPending);
				} else {
					frame = this.buildShareFormFull(title, url, contentText, content, queryPending, atype, pageTitle,
							typeIndex, maxLength, postUrl, titleUrl, canAttach, headerText, footerText, hintText);
				}
				frame.setBounds(0, AppContext.contentTop, AppContext.screenWidth, AppContext.screenAreaHeight);
				ItemPainter shareWindow = new ItemPainter(context, (byte) 13);
				shareWindow.setSoftKeys(context.okCommand, context.backCommand);
				shareWindow.setDocument(frame);
				context.pushWindow(shareWindow);
				context.repaint();
			}
			return;
		}
		// Reached when the share types are not loaded or the needed post address is empty.
		AppContext.getInstance().showAlert(StringTable.getString(141));
	}

	/**
	 * Requires content or a file, otherwise alert 445 is shown. The submit data is taken from
	 * element 0 of nodeTable slot 1, and the window just closes when that is missing. After
	 * submitting, the main document's submitCount grows and alertFlags bit 2 is set.
	 */
	public final void submitShare() {
		AppContext context = AppContext.getInstance();
		ItemPainter window = context.currentWindow();
		Document doc = window.getDocument();
		String[][] forms = doc.nodeCache.readValues();
		String content = ResourceResolver.findValue(forms[0], forms[1], "content");
		String file = ResourceResolver.findValue(forms[0], forms[1], "file");
		if (StorageState.isEmpty(content) && StorageState.isEmpty(file)) {
			AppContext.getInstance().showAlert(StringTable.getString(445));
			return;
		}
		byte[] data;
		try {
			data = (byte[]) ((Vector) doc.nodeTable.elementAt(1)).elementAt(0);
		} catch (Exception e) {
			window.close();
			return;
		}
		doc.nodeCache.submit(data, context, context.mainWindow());
		window.close();
		context.mainWindow().getDocument().submitCount++;
		this.appHost.alertFlags |= 2;
	}

	/**
	 * Sets up the parameter tables once: built-in values first, then the saved extra entries from
	 * loadParams. Later calls do nothing until resetParams or clears sets safeSuffixes back to
	 * null.
	 */
	public static synchronized void initParams() {
		if (safeSuffixes == null) {
			safeSuffixes = new String[] { ".vendor-a.example", ".vendor-web.example", ".vendor-nav.example" };
			safeExceptions = new String[0];
			wildcard = "*";
			ucTag = "$UC";
			cdTag = "$CD";
			wildcardList = new String[] { wildcard };
			// Sixteen built-in keys of three characters each, 48 in all, in the layout slotIn
			// expects; saveParams uses this length to skip the built-in part of paramIndex.
			paramKeyOrder = "dn~fr~pf~bi~ve~ss~cp~li~mi~ch~la~bt~bm~pr~pv~nt~";
			paramIndex = new StringBuffer(32);
			paramValues = new Vector(12);
			// XOR key for encoded cp parameters (placeholder)
			xorKey = new int[] { 0x00, 0x00, 0x00, 0x00 };
			registerDefaultParams();
			loadParams();
		}
	}

	/**
	 * Registers the sixteen built-in values. wildcardList lets a value go to any host, while null
	 * limits it to hosts under safeSuffixes, because matchesDomain treats an entry holding only a
	 * value that way. Keys that already exist are replaced in place, so a repeat call refreshes
	 * the values.
	 */
	private static void registerDefaultParams() {
		putParam("dn", StorageState.nullToEmpty(AppContext.deviceName), wildcardList);
		putParam("fr", AppContext.fromCode, wildcardList);
		putParam("pf", AppContext.platformCode, wildcardList);
		putParam("bi", AppContext.buildId, null);
		putParam("ve", AppContext.version, wildcardList);
		putParam("ss", StorageState.concat(Integer.toString(AppContext.screenWidth), "x",
				Integer.toString(AppContext.screenHeight)), wildcardList);
		putParam("cp", cpCode, null);
		putParam("li", Platform.getInstance().locationInfo, null);
		putParam("mi", AppContext.modelInfo, wildcardList);
		putParam("ch", AppContext.channel, null);
		putParam("nt", AppResources.netType(), wildcardList);
		putParam("la", AppContext.language, wildcardList);
		putParam("bt", AppContext.brandType, null);
		putParam("bm", AppContext.brandModel, null);
		putParam("pr", AppContext.product, wildcardList);
		putParam("pv", AppContext.productVersion, null);
		// paramSlotsUsed marks where the saved extra entries begin in paramValues.
		paramSlotsUsed = 16;
	}

	/**
	 * Decodes a four-field string "code=...;val=...;chk=...;doms=..." with xorKey. For hosts under
	 * safeSuffixes, it sets the code parameter when chk equals the hash of "uc_param_str" chained
	 * over the host and the code. setParam still refuses built-in keys.
	 */
	public static void applyEncodedParam(String encoded, String host) {
		if (StorageState.isEmpty(encoded)) {
			return;
		}
		byte[] bytes = StorageState.charsToBytes(encoded.toCharArray());
		for (int i = 0; i < bytes.length; i++) {
			// Each byte is XORed with xorKey[i % 4].
			bytes[i] = (byte) (0xff & bytes[i] ^ xorKey[i % 4]);
		}
		String decoded = StorageState.bytesToString(bytes);
		String[] parts;
		if (matchesDomain(host, safeSuffixes, 0) && (parts = StorageState.split(decoded, ";")).length == 4) {
			String codePart = parts[0];
			String valPart = parts[1];
			String chkPart = parts[2];
			String domsPart = parts[3];
			if (!codePart.startsWith("code=") || !valPart.startsWith("val=") || !chkPart.startsWith("chk=")
					|| !domsPart.startsWith("doms=")) {
				return;
			}
			String[] domains;
			// An empty domain list becomes null, which limits the value to hosts under
			// safeSuffixes.
			if ((domains = StorageState.split(domsPart.substring("doms=".length()), ",")).length == 0) {
				domains = null;
			}
			String code = codePart.substring("code=".length());
			String value = valPart.substring("val=".length());
			int check = StorageState.hash("uc_param_str", StorageState.hash(host, StorageState.hash(code, 0)));
			if (StorageState.parseInt(chkPart.substring("chk=".length())) == check) {
				setParam(code, value, domains);
			}
		}
	}

	/**
	 * Applies each {key, value, domains} item of cp_set_param through setParam. It saves the table
	 * when any item was applied, and clears the entry's value after a successful parse so it is
	 * applied once.
	 */
	private static void readCpSetParam(Hashtable navis) {
		TreeNode entry = (TreeNode) navis.get("cp_set_param");
		boolean updated = false;
		if (entry != null) {
			try {
				TreeNode keyNode = newNode(1, (byte) 2, (byte) 12, null);
				TreeNode valueNode = newNode(2, (byte) 2, (byte) 12, null);
				TreeNode domainNode = newNode(3, (byte) 1, (byte) 12, null);
				TreeNode group = newNode(1, (byte) 3, (byte) 14, new Object[] { keyNode, valueNode, domainNode });
				TreeNode schema = new TreeNode();
				schema.state = 14;
				schema.value = new Object[] { group };
				Vector vector = StreamSource.parse(navis, "cp_set_param", schema);
				TreeNode result = null;
				if (vector != null && vector.size() > 0) {
					result = (TreeNode) vector.elementAt(0);
				}
				if (result == null) {
					return;
				}
				initParams();
				for (TreeNode item = StreamSource.child(result, 0); item != null; item = item.lastChild) {
					setParam((String) StreamSource.child(item, 0).value, (String) StreamSource.child(item, 1).value,
							StorageState.split((String) StreamSource.child(item, 2).value, ","));
					updated = true;
				}
				StorageState.releaseNode(result);
				entry.value = null;
			} catch (Exception e) {
			} finally {
				if (updated) {
					saveParams();
				}
			}
		}
	}

	/**
	 * Keys must be exactly two characters long.
	 */
	private static void setParam(String key, String value, String[] domains) {
		if (key != null && key.length() == 2) {
			// the built-in keys cannot be overridden
			if (slotIn(key, paramKeyOrder) == -1) {
				putParam(key, value, domains);
			}
		}
	}

	/**
	 * Stores {value, domains...}. A new key gets the next slot and "key~" is appended to
	 * paramIndex; an existing key is overwritten in its slot. Example: the first new key "ab"
	 * after the 16 built-ins gets slot 16, and paramIndex grows to 51 characters.
	 */
	private static void putParam(String key, String value, String[] domains) {
		String[] entry = new String[domains != null ? domains.length + 1 : 1];
		entry[0] = value;
		if (domains != null) {
			System.arraycopy(domains, 0, entry, 1, domains.length);
		}
		int slot;
		if ((slot = paramSlot(key)) == -1) {
			paramValues.addElement(entry);
			paramIndex.append(key);
			paramIndex.append('~');
			return;
		}
		paramValues.setElementAt(entry, slot);
	}

	private static int paramSlot(String key) {
		return slotIn(key, paramIndex.toString());
	}

	// keys are stored as "xx~" triplets, so the slot is the offset divided by 3
	private static int slotIn(String key, String keys) {
		int index;
		if ((index = keys.indexOf(new StringBuffer().append(key).append('~').toString())) % 3 != 0) {
			return -1;
		}
		return index / 3;
	}

	/**
	 * Returns the stored value of a two-letter key only when host passes the entry's domain list,
	 * and null otherwise. A built-in key re-registers all defaults before its value is returned.
	 */
	private static String paramValue(String key, String host) {
		if (paramValues != null && !paramValues.isEmpty() && !StorageState.isEmpty(key) && key.length() == 2
				&& !StorageState.isEmpty(host)) {
			int slot;
			if ((slot = paramSlot(key)) != -1 && slot < paramValues.size()) {
				String[] entry;
				if ((entry = (String[]) paramValues.elementAt(slot)) != null && entry.length != 0) {
					if (matchesDomain(host, entry, 1)) {
						if (slotIn(key, paramKeyOrder) != -1) {
							registerDefaultParams();
						}
						return entry[0];
					}
					return null;
				}
				return null;
			}
			return null;
		}
		return null;
	}

	/**
	 * True when host matches one of domains from start on, by wildcard, by tag or as an exact host
	 * or subdomain; false for a null or empty list.
	 */
	private static boolean matchesDomain(String host, String[] domains, int start) {
		if (domains != null && domains.length != 0) {
			// A list of length 1 matches every host under safeSuffixes, whatever start is;
			// safeSuffixes itself has three entries, so the recursive call does not come back
			// here.
			if (domains.length == 1 && matchesDomain(host, safeSuffixes, 0)) {
				return true;
			}
			int length = domains.length;
			for (; start < length; start++) {
				String domain;
				if (!StorageState.isEmpty(domain = domains[start])) {
					if (domain.equals(wildcard)) {
						return true;
					}
					if (domain.equals(ucTag) && matchesDomain(host, safeSuffixes, 0)) {
						return true;
					}
					if (domain.equals(cdTag) && matchesDomain(host, safeExceptions, 0)) {
						return true;
					}
					// Matches the exact host or a subdomain: "a.example" matches "m.a.example" but
					// not "ma.example".
					if (host.equals(domain) || host.endsWith(domain.startsWith(".") ? domain : StorageState.concat(".", domain))) {
						return true;
					}
				}
			}
			return false;
		}
		return false;
	}

	/**
	 * Removes from the query every parameter named by the two-letter keys listed after
	 * "uc_param_str=". Example: "h/p?uc_param_str=frve&fr=1&x=2&ve=3" lists fr and ve, so it
	 * becomes "h/p?uc_param_str=frve&x=2".
	 */
	public static String stripParams(String url) {
		if (StorageState.isEmpty(url)) {
			return url;
		}
		String marker = "uc_param_str=";
		int markerPos = url.indexOf(marker);
		int ampPos = url.indexOf(38, markerPos);
		int queryPos;
		// markerPos is -1 when the marker is absent, so a url with '?' (char 63) fails queryPos <=
		// markerPos and comes back unchanged.
		if ((queryPos = url.indexOf(63)) != -1 && queryPos <= markerPos) {
			String[] params;
			if ((params = StorageState.split(url.substring(queryPos + 1), "&")) != null && params.length != 0) {
				String keys;
				int length = (keys = url.substring(markerPos + marker.length(), ampPos == -1 ? url.length() : ampPos))
						.length();
				int count = params.length;
				// Keys are read two characters at a time up to the next '&' (char 38); an odd
				// final character is ignored.
				for (int i = 0; i < keys.length() && i + 2 <= length; i += 2) {
					String prefix = StorageState.concat(keys.substring(i, i + 2), "=");
					for (int j = 0; j < count; j++) {
						if (StorageState.notEmpty(params[j]) && params[j].startsWith(prefix)) {
							params[j] = null;
						}
					}
				}
				StringBuffer buffer = new StringBuffer();
				buffer.append(url.substring(0, queryPos + 1));
				boolean appended = false;
				for (int j = 0; j < count; j++) {
					if (StorageState.notEmpty(params[j])) {
						buffer.append(params[j]);
						buffer.append('&');
						appended = true;
					}
				}
				if (appended) {
					buffer.deleteCharAt(buffer.length() - 1);
				}
				return buffer.toString();
			}
			return url;
		}
		return url;
	}

	/**
	 * Adds or updates the parameters named after "uc_param_str=" with the values allowed for
	 * pageUrl's host. Example: "h/p?uc_param_str=fr" becomes "h/p?uc_param_str=fr&fr=<value>" when
	 * fr has a value for that host. Keys without a value are left out.
	 */
	public static String appendParams(String pageUrl, String url) {
		if (StorageState.isEmpty(url)) {
			return url;
		}
		String marker = "uc_param_str=";
		int markerPos = url.indexOf(marker);
		int queryPos;
		if ((queryPos = url.indexOf(63)) != -1 && queryPos <= markerPos) {
			StringBuffer buffer = new StringBuffer(url.length());
			String host = StorageState.normalizeUrl(pageUrl);
			int length = url.length();
			buffer.append(url);
			initParams();
			String key;
			// Keys are taken two characters at a time and stop at the first pair that contains
			// '&', or at the end.
			for (int i = markerPos + marker.length(); i < length && i + 2 <= length
					&& (key = url.substring(i, i + 2)).indexOf(38) == -1; i += 2) {
				String value;
				if (!StorageState.isEmpty(value = UrlUtil.encode(paramValue(key, host)))) {
					String prefix = StorageState.concat(key, "=");
					String current;
					int keyPos;
					// a parameter's name starts the query or follows an '&'
					if ((keyPos = (current = buffer.toString()).indexOf(StorageState.concat("&", prefix)) + 1) == 0) {
						keyPos = current.indexOf(StorageState.concat("?", prefix)) + 1;
					}
					if (keyPos != 0) {
						int endPos;
						if ((endPos = current.indexOf(38, keyPos)) == -1) {
							endPos = current.length();
						}
						// keyPos points at the key's first letter, and +3 skips "xx=", so only the
						// old value is replaced: "&fr=old&x=1" becomes "&fr=new&x=1".
						buffer.delete(keyPos + 3, endPos);
						buffer.insert(keyPos + 3, value);
					} else {
						buffer.append('&').append(prefix).append(value);
					}
				}
			}
			return buffer.toString();
		}
		return url;
	}

	/**
	 * Deletes the saved extra parameters and rebuilds the tables from the built-in values alone.
	 */
	public static synchronized void resetParams() {
		AppResources.clearStore(AppResources.keys[18]);
		safeSuffixes = null;
		safeExceptions = null;
		wildcard = null;
		ucTag = null;
		cdTag = null;
		wildcardList = null;
		paramKeyOrder = null;
		paramIndex = null;
		xorKey = null;
		if (paramValues != null) {
			paramValues.removeAllElements();
			paramValues = null;
		}
		initParams();
	}

	/**
	 * Reads the record saveParams writes: decodes it, appends the stored key string to paramIndex,
	 * then reads a short count and, for each entry, a size byte and that many UTF strings. An
	 * error keeps the entries read so far.
	 */
	private static synchronized void loadParams() {
		byte[] data;
		if ((data = AppResources.readRecord(AppResources.keys[18])) != null) {
			try {
				StorageState.decodeBytes(data);
			} catch (Exception e) {
			}
			ByteArrayInputStream bis = new ByteArrayInputStream(data, 0, data.length);
			DataInputStream dis = new DataInputStream(bis);
			try {
				paramIndex.append(dis.readUTF());
				short count = dis.readShort();
				for (int i = 0; i < count; i++) {
					byte size;
					String[] entry = new String[size = dis.readByte()];
					for (int j = 0; j < size; j++) {
						entry[j] = dis.readUTF();
					}
					paramValues.addElement(entry);
				}
			} catch (Exception e) {
			} finally {
				try {
					dis.close();
				} catch (IOException e) {
				}
				try {
					bis.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Writes only the keys and {value, domains} entries added after the built-in ones, encoded, to
	 * record keys[18].
	 */
	public static synchronized void saveParams() {
		ByteArrayOutputStream bos = new ByteArrayOutputStream(200);
		DataOutputStream dos = new DataOutputStream(bos);
		try {
			// only the entries after the built-in ones are stored
			int length = paramKeyOrder.length();
			dos.writeUTF(paramIndex.toString().substring(length));
			int size = paramValues.size();
			dos.writeShort(size - paramSlotsUsed);
			for (int i = paramSlotsUsed; i < size; i++) {
				String[] entry;
				if ((entry = (String[]) paramValues.elementAt(i)) == null) {
					// A null entry is written with size 0 and reads back as an empty array.
					dos.writeByte(0);
				} else {
					dos.writeByte(entry.length);
					for (int j = 0; j < entry.length; j++) {
						dos.writeUTF(StorageState.nullToEmpty(entry[j]));
					}
				}
			}
			byte[] data = StorageState.encodeBytes(bos.toByteArray());
			AppResources.saveRecord(AppResources.keys[18], data);
		} catch (Exception e) {
		} finally {
			try {
				dos.close();
			} catch (IOException e) {
			}
			try {
				bos.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Reads buildId, channel, brand type and brand model from record keys[20]. The last three
	 * always replace the current values, while the stored buildId is adopted only when neither it
	 * nor the current one is "6500". Returns true only when buildId changed.
	 */
	public static boolean loadChannel() {
		boolean changed = false;
		byte[] data;
		if ((data = AppResources.readRecord(AppResources.keys[20])) != null) {
			ByteArrayInputStream bis = new ByteArrayInputStream(data);
			DataInputStream dis = new DataInputStream(bis);
			try {
				String buildId = dis.readUTF();
				AppContext.channel = dis.readUTF();
				AppContext.brandType = dis.readUTF();
				AppContext.brandModel = dis.readUTF();
				if (!"6500".equals(buildId) && !"6500".equals(AppContext.buildId)) {
					AppContext.buildId = buildId;
					changed = true;
				}
			} catch (Exception e) {
				return changed;
			} finally {
				StorageState.closeInput(bis);
				StorageState.closeInput(dis);
			}
		}
		return changed;
	}

	/**
	 * Writes the four fields in the order loadChannel reads them, with null strings stored as
	 * empty.
	 */
	public static void saveChannel() {
		ByteArrayOutputStream bos = new ByteArrayOutputStream(200);
		DataOutputStream dos = new DataOutputStream(bos);
		try {
			dos.writeUTF(AppContext.buildId);
			dos.writeUTF(StorageState.nullToEmpty(AppContext.channel));
			dos.writeUTF(StorageState.nullToEmpty(AppContext.brandType));
			dos.writeUTF(StorageState.nullToEmpty(AppContext.brandModel));
			AppResources.saveRecord(AppResources.keys[20], bos.toByteArray());
		} catch (Exception e) {
			return;
		} finally {
			StorageState.closeOutput(bos);
			StorageState.closeOutput(dos);
		}
	}

	/**
	 * Looks up a class by name and turns ClassNotFoundException into NoClassDefFoundError.
	 */
	private static Class classFor(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	/**
	 * Assigns every static default; the static initializer runs it once.
	 */
	public static void cinitclone() {
		referUrl = "";
		cpCode = "";
		statsEnabled = 0;
		defaultUrl = "";
		csiPrefix = "";
		csiMaxAd = 5;
		downloadSafeFlag = 1;
		adviseMenu = "http://feedback.vendor-a.example/feedback/index/index?instance=VN";
		stashedNode = null;
		lastSyncTime = 0L;
		helpPending = false;
		helpVersion = "";
		localSchemes = "file|mdisk://";
		trustedDomains = new String[] { "vendor-a.example", "vendor-nav.example", "vendor-web.example" };
		safeCache = new Hashtable(32);
		// 604800000 ms is seven days, the same as the 7-day fallback in readUCParams.
		cacheTtl = 604800000L;
		safeServerUrls = new String[] { "http://test.vendor-web.example:8020/security/urlsafe/process",
				"http://test.vendor-web.example:8030/security/downsafe/pre_scan",
				"http://test.vendor-web.example:8020/security/report/report_url",
				"http://test.vendor-web.example:8020/security/evaluate/discuss" };
		// The first rate window starts when the defaults are assigned.
		rateWindowStart = System.currentTimeMillis();
		rateCount = 0;
		hitCount = 0;
		safeSuffixes = null;
		safeExceptions = null;
		wildcard = null;
		ucTag = null;
		cdTag = null;
		wildcardList = null;
		paramKeyOrder = null;
		paramSlotsUsed = 0;
		paramIndex = null;
		paramValues = null;
		xorKey = null;
	}

	/**
	 * Sets all static state to null or zero; the static helpers that read these fields need
	 * cinitclone, and for the parameter tables initParams, before they are used again.
	 */
	public static void clears() {
		referUrl = null;
		cpCode = null;
		statsEnabled = 0;
		defaultUrl = null;
		csiPrefix = null;
		csiMaxAd = 0;
		downloadSafeFlag = 0;
		adviseMenu = null;
		stashedNode = null;
		lastSyncTime = 0L;
		helpPending = false;
		helpVersion = null;
		localSchemes = null;
		trustedDomains = null;
		acceptMark = null;
		safeCache = null;
		cacheTtl = 0L;
		safeServerUrls = null;
		rateWindowStart = 0L;
		rateCount = 0;
		hitCount = 0;
		weiboIndex = null;
		snsPostUrl = null;
		snsAccountUrl = null;
		safeSuffixes = null;
		safeExceptions = null;
		wildcard = null;
		ucTag = null;
		cdTag = null;
		wildcardList = null;
		paramKeyOrder = null;
		paramSlotsUsed = 0;
		paramIndex = null;
		paramValues = null;
		xorKey = null;
		ownerClass = null;
	}
}
