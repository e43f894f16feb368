/*
 * Turns a stream of HTML tags, text and comments into layout nodes through the builder inherited
 * from BaseTagHandler, and separately writes multipart form bodies. parse installs the shared
 * default style sheet, the skip-tag and block-tag hash arrays and a body font-size rule, then
 * hands the stream to parseStream. Tag callbacks switch on the tag's hash and drive the builder.
 * Fields set at one tag's start, such as the anchor, option, named-field and list-level state, are
 * read by handleText and finished at the matching end tag. Stylesheet and comment-triggered
 * requests go to the loader; two of them block in wait() on this handler, so another thread must
 * call notify on this object for parsing to resume.
 */
package cn.uc.html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Stack;
import java.util.Vector;

import cn.uc.application.app.AppResources;
import cn.uc.application.app.FileBrowser;
import cn.uc.application.app.StringTable;
import cn.uc.application.data.NaviManager;
import cn.uc.application.input.AppContext;
import cn.uc.application.input.ItemPainter;
import cn.uc.engine.render.RenderHandler;
import cn.uc.platform.Platform;
import cn.uc.storage.StorageState;
import cn.uc.storage.StorageTimer;
import unnamed.Static;

public final class HtmlTagHandler extends BaseTagHandler
{
	/**
	 * Lowest numeric anchor text accepted so far. It starts at 999 so the first numeric text below
	 * 99 is taken: text "3" gives 3 ≤ 999, so it becomes 3; a later "5" is then rejected because 5
	 * > 3.
	 */
	private int headingLevel = 999;
	/**
	 * Bytes of the anchor node opened by the last anchor start with a non-empty href. While
	 * non-null, text is also collected into anchorText, and images do not get their own anchor
	 * wrapper.
	 */
	private byte[] anchorData = null;
	private boolean inSelect = true;
	private boolean multipleSelect = false;
	/**
	 * One Object[] per finished option: {text, value bytes, Boolean selected}. It is created
	 * lazily at the first option end and dropped when the select ends.
	 */
	private Vector options = null;
	private boolean inOption = false;
	private String optionText = null;
	private String optionValue = null;
	private boolean optionSelected = false;
	private StringBuffer anchorText = new StringBuffer();
	private String baseUrl;
	private int formId = 0;
	/**
	 * Set by startNamedField. Until the matching end tag, text goes to pendingValue instead of the
	 * page, and the field is then emitted under pendingName.
	 */
	private boolean inNamedField = false;
	private String pendingValue = null;
	private String pendingName = null;
	/**
	 * While set, text goes straight to builder.setText, even while skipping.
	 */
	private boolean passThrough = false;
	/**
	 * While set, text is parsed as style rules through recordAttribute instead of being laid out.
	 */
	private boolean inEmbedded = false;
	/**
	 * While set, every start and end tag not named "script" is ignored, and plain text is dropped.
	 */
	private boolean skipping = false;
	/**
	 * Set by a list-item start and cleared after the first text is numbered; only acted on when
	 * the top level has kind 1.
	 */
	private boolean numberPending = false;
	/**
	 * href taken from a tag in onStartTag; when non-empty it replaces the usual base for resolving
	 * image sources.
	 */
	private String baseHref = "";
	/**
	 * Refresh entries in the form "equiv|delay;url", filled by handleMeta; null until the first
	 * refresh meta tag.
	 */
	public Vector refreshUrls = null;
	/**
	 * Shared by all instances; built by the first constructor that finds it null, and reset by
	 * cinitclone and clears.
	 */
	private static StyleSheet defaultStyle;
	private static int[] skipTags;
	private static int[] blockTags;
	/**
	 * Counts comments that passed the first two comment-marker checks, compared against
	 * NaviManager.csiMaxAd.
	 */
	private byte ucadCount = 0;
	/**
	 * Stack of int[]{counter, kind}. Each pushed level starts its counter at 1; kind 0 levels get
	 * an icon per item and kind 1 levels get a number prefix.
	 */
	private Stack levelStack = null;

	public HtmlTagHandler(Document doc, RenderHandler loader, LayoutBuilder layoutBuilder, StreamSource source)
	{
		super(doc, loader, layoutBuilder, source);
		// The sheet is built once and then shared. Both colours come from valueTable as hex text,
		// so a change there only shows after cinitclone or clears nulls the sheet and a new
		// instance is constructed.
		if (defaultStyle == null)
		{
			StringBuffer buf;
			(buf = new StringBuffer()).append("body {line-height:1.2}");
			buf.append("p {margin: 5px 0px}");
			buf.append("del {text-decoration:line-through}");
			buf.append("u {text-decoration:underline}");
			buf.append("b,strong,h1,h2,h3,h4,h5,h6 {font-weight:bold}");
			buf.append("big {font-size:large}");
			buf.append("small {font-size:small}");
			buf.append("input[type=\"button\"] {width:auto}");
			buf.append("h1,h2 {font-size:large}");
			buf.append("h3,h4 {font-size:medium}");
			buf.append("h5,h6 {font-size:small}");
			buf.append("hr {width:100%}");
			buf.append("td {background:inherit;display:table-cell}");
			buf.append("input,select,textarea {margin:2px 1px}");
			buf.append("body {color:#");
			buf.append(Integer.toHexString(AppResources.valueTable[141]));
			buf.append("}");
			buf.append("a {color:#");
			buf.append(Integer.toHexString(AppResources.valueTable[142]));
			buf.append("}");
			defaultStyle = new StyleSheet();
			defaultStyle.parse(null, buf.toString(), 0);
		}
	}

	/**
	 * Dispatches on the tag hash. Cases that only return deliberately do nothing at the start tag.
	 * The final break in one case has the same effect as return, because nothing follows the
	 * switch.
	 */
	public final void onStartTag(final String tagName, final int hash)
	{
		// Only a tag named exactly "script" gets past this while skipping, so its end tag can
		// clear the flag.
		if (this.skipping && !"script".equals(tagName))
		{
			return;
		}
		switch (hash)
		{
		// Block-type start: the current style must be applied before startBlock so the block takes
		// it; the matching end case calls endBlock.
		case -1364013995:
			this.builder.setStyle(this.currentStyle);
			this.builder.startBlock();
			return;
		case -1178781136:
			return;
		// The option's text arrives later through handleText; the option is only committed to
		// options and the builder at its end tag.
		case -1010136971:
			this.inOption = true;
			this.optionValue = this.getAttribute("value");
			this.optionSelected = "selected".equals(this.getAttribute("selected"));
			return;
		case -1003243718:
			this.startNamedField();
			return;
		case -907685685:
			// Cleared again only by the end tag with the same hash.
			this.skipping = true;
			return;
		case -906021636:
			this.handleSelect();
			return;
		case 97:
		{
			// Anchor start: href is resolved against both the parsed URL and the base URL. id and
			// name are passed to appendKey before any node is added.
			String href = "";
			if (this.hasAttribute("href"))
			{
				href = StorageTimer.resolveLink(this.builder.parsedUrl, this.builder.baseUrl, this.getAttribute("href"));
			}
			final String name = this.getAttribute("name");
			final String id = this.getAttribute("id");
			final String confirm = this.getAttribute("confirm");
			this.builder.appendKey(id);
			this.builder.appendKey(name);
			// Only a non-empty href opens an anchor node and sets anchorData. The end tag calls
			// closeAnchor either way.
			if (StorageState.notEmpty(href))
			{
				this.builder.addAnchorText(href, confirm);
				this.anchorData = this.builder.getLastNodeBytes();
			}
			return;
		}
		case 98:
			return;
		case 105:
			return;
		case 112:
			this.builder.setStyle(this.currentStyle);
			this.builder.startBlock();
			return;
		case 117:
			return;
		case 3152:
			this.builder.lineBreak();
			return;
		case 3216:
			return;
		case 3240:
			return;
		// Six consecutive hashes share one heading start; their end case ends the block.
		case 3273:
		case 3274:
		case 3275:
		case 3276:
		case 3277:
		case 3278:
			this.startHeading();
			return;
		case 3338:
			this.builder.setStyle(this.currentStyle);
			this.builder.appendRule();
			return;
		// For a kind 0 level the item gets an icon now, and the counter moves on. For a kind 1
		// level the number is added to the item's first text in handleText instead.
		case 3453:
			this.numberPending = true;
			if (this.isAtLevel(0))
			{
				this.builder.appendIcon();
				this.incrementLevel();
			}
			return;
		// Pushes a kind 1 level; the end tag pops it.
		case 3549:
			this.builder.lineBreak();
			this.pushLevel(1);
			return;
		case 3696:
			this.handleCell();
			return;
		case 3700:
			this.handleHeaderCell();
			return;
		case 3710:
			this.handleRow();
			return;
		case 3735:
			// Pushes a kind 0 level; the end tag pops it.
			this.pushLevel(0);
			this.builder.lineBreak();
			break;
		case 97536:
			return;
		case 99339:
			return;
		case 99473:
			// The plain current style is used unless any of the four values read at indices 34 to
			// 37 equals 35.
			if (this.currentStyle.getValue(34) != 35 && this.currentStyle.getValue(36) != 35 && this.currentStyle.getValue(37) != 35 && this.currentStyle.getValue(35) != 35)
			{
				this.builder.setStyle(this.currentStyle);
			}
			else
			{
				// any side set to 35: lay the block out with fixed spacing values on top of the current style
				final SizeTable boxStyle = new SizeTable();
				boxStyle.set(22, 6000, (byte) 9);
				boxStyle.set(23, 4000, (byte) 9);
				boxStyle.set(24, 8000, (byte) 9);
				boxStyle.set(25, 4000, (byte) 9);
				boxStyle.set(38, 11000, (byte) 9);
				boxStyle.set(39, 5000, (byte) 9);
				boxStyle.set(40, 5000, (byte) 9);
				boxStyle.set(41, 5000, (byte) 9);
				boxStyle.set(30, 1000, (byte) 9);
				boxStyle.set(31, 1000, (byte) 9);
				boxStyle.set(32, 1000, (byte) 9);
				boxStyle.set(33, 1000, (byte) 9);
				boxStyle.set(34, 35, (byte) 16);
				boxStyle.set(35, 35, (byte) 16);
				boxStyle.set(36, 35, (byte) 16);
				boxStyle.set(37, 35, (byte) 16);
				// The fixed-spacing table is linked to the current style before it is handed to
				// the builder.
				boxStyle.setOwner(this.currentStyle);
				this.builder.setStyle(boxStyle);
			}
			this.builder.startBlock();
			return;
		case 104387:
			// Images are only handled when getImageMode() is positive; otherwise the tag adds
			// nothing.
			if (this.getImageMode() > 0)
			{
				String src = "";
				String cacheKey = "";
				if (this.hasAttribute("src"))
				{
					src = this.getAttribute("src");
					if (this.baseHref != null && this.baseHref.length() > 0)
					{
						String href = this.baseUrl;
						if (!this.baseHref.startsWith("http://"))
						{
							final int lastSlash;
							if ((lastSlash = href.lastIndexOf(47)) > 0)
							{
								href = new StringBuffer().append(href.substring(0, lastSlash + 1)).append(this.baseHref).append(href.substring(lastSlash + 1, href.length())).toString();
							}
						}
						else
						{
							href = this.baseHref;
						}
						cacheKey = (src = StorageTimer.resolve(href, src));
					}
					else
					{
						// Without a base href, src is resolved against the parsed URL, and the
						// cache key is derived from the builder's base URL.
						src = StorageTimer.resolve(this.builder.parsedUrl, src);
						cacheKey = StorageTimer.toCacheKey(this.builder.baseUrl, src);
					}
				}
				if (!StorageState.isEmpty(src))
				{
					final int width = StorageState.parseInt(this.getAttribute("width"));
					final int height = StorageState.parseInt(this.getAttribute("height"));
					final String alt = this.getAttribute("alt");
					final boolean noselect = "true".equals(this.getAttribute("noselect"));
					final String elementId = this.getAttribute("id");
					this.builder.appendKey(elementId);
					if (AppResources.imageMode == 0)
					{
						StorageState.fontAscent(AppContext.defaultFont);
						StorageState.fontHeight(AppContext.defaultFont);
						if (StorageState.notEmpty(alt))
						{
							StorageState.stringWidth(AppContext.defaultFont, alt);
						}
					}
					int imageId;
					// All three branches add the same value node. Only an image that is neither
					// noselect nor already inside an anchor gets its own anchor with text "img",
					// which is closed right after the node.
					if (noselect)
					{
						this.builder.setStyle(this.currentStyle);
						imageId = this.builder.addValueNode(StorageState.toBytes(cacheKey), StorageState.toBytes(alt), null);
					}
					else if (this.anchorData != null)
					{
						this.builder.setStyle(this.currentStyle);
						imageId = this.builder.addValueNode(StorageState.toBytes(cacheKey), StorageState.toBytes(alt), null);
					}
					else
					{
						this.builder.addAnchorText("img", null);
						this.builder.setStyle(this.currentStyle);
						imageId = this.builder.addValueNode(StorageState.toBytes(cacheKey), StorageState.toBytes(alt), null);
						this.builder.closeAnchor();
					}
					// The load request is tagged {1, imageId} so the loaded image can be matched
					// to its node. It is skipped when images are blocked, the source starts with
					// "ext:" in any case, or there is no loader.
					if (!this.builder.isImagesBlocked() && !src.toLowerCase().startsWith("ext:") && this.loader != null)
					{
						this.loader.request(new Object[]
						{ new int[]
						{ 1, imageId }, src }, this, true);
					}
				}
			}
			return;
		case 115608:
			this.handleParam();
			return;
		case 3016401:
			this.baseHref = this.getAttribute("href");
			return;
		case 3029410:
			this.builder.setStyle(this.currentStyle);
			this.builder.startBlock();
			return;
		case 3148879:
			return;
		case 3148996:
		{
			// Form start: method "get" maps to 0, and anything else, including no method
			// attribute, maps to 1. The two known enctypes map to 0 and 1, and any other to -1.
			String action = "";
			if (this.hasAttribute("action"))
			{
				action = StorageTimer.resolveLink(this.builder.parsedUrl, this.builder.baseUrl, this.getAttribute("action"));
			}
			final int method = "get".equals(this.getAttribute("method")) ? 0 : 1;
			final String charset = this.getAttribute("charset");
			final String enctype = this.getAttribute("enctype");
			final int encoding = "application/x-www-form-urlencoded".equals(enctype) ? 0
					: "multipart/form-data".equals(enctype) ? 1 : -1;
			final String confirm = this.getAttribute("confirm");
			this.builder.setStyle(this.currentStyle);
			this.builder.startBlock();
			// Later controls attach to this form id until the form's end tag sets it back to 0.
			this.formId = this.builder.addFormText(action, method, encoding, charset, confirm);
			return;
		}
		case 3213227:
			return;
		case 3321850:
		{
			String href = "";
			if (this.hasAttribute("href"))
			{
				href = StorageTimer.resolve(this.builder.parsedUrl, this.getAttribute("href"));
			}
			final String rel = this.getAttribute("rel");
			final String type = this.getAttribute("type");
			final String media = this.getAttribute("media");
			// Only a link with rel "stylesheet" and a non-empty href is acted on.
			if (StorageState.notEmpty(href) && StorageState.textEquals("stylesheet", rel))
			{
				try
				{
					// This special href takes its CSS from the "skin_css" setting, unescapes it
					// and records it under the page URL, with no request.
					if ("ext:uc_skin_css".equals(href))
					{
						final String skin;
						if (StorageState.notEmpty(skin = AppResources.getSetting("skin_css")))
						{
							final String css = StorageState.unescape(StorageState.fromChars(skin.toCharArray()));
							this.recordAttribute(this.builder.url, css);
						}
						return;
					}
					// wait until the external stylesheet has been loaded
					if ((StorageState.textEquals("text/css", type) || StorageState.textEquals("screen", media))
							&& this.loader.request(new Object[]
							{ new int[]
							{ 2 }, href }, this, true))
					{
						// The loader was given this handler, so the thread blocks until notify is
						// called on this object. Any exception, including an interrupt, silently
						// ends the case.
						synchronized (this)
						{
							this.wait();
						}
					}
					return;
				}
				catch (Exception e)
				{
					return;
				}
			}
			return;
		}
		case 3347973:
			this.handleMeta();
			return;
		case 3536714:
			return;
		case 96620249:
		{
			String src = "";
			if (this.hasAttribute("src"))
			{
				src = StorageTimer.resolveLink(this.builder.parsedUrl, this.builder.baseUrl, this.getAttribute("src"));
			}
			if (StorageState.notEmpty(src))
			{
				// The object is opened, filled and closed entirely at the start tag, using a fresh
				// table with one value set; its end tag does nothing.
				final SizeTable boxStyle = new SizeTable();
				boxStyle.set(16, 8, (byte) 16);
				this.builder.setStyle(boxStyle);
				this.builder.openBlock();
				this.builder.appendObject(StorageState.toBytes(src));
				this.builder.endBlock();
			}
			return;
		}
		case 100358090:
			this.handleInput();
			return;
		case 109548807:
			return;
		case 109780401:
			this.inEmbedded = true;
			return;
		case 110115790:
			this.builder.setStyle(this.currentStyle);
			// Starts an aligned block with argument 0; the end tag closes it with endBlock.
			this.builder.beginAlignedBlock(0);
			return;
		case 110371416:
			this.passThrough = true;
			return;
		default:
			break;
		}
	}

	/**
	 * Mirrors onStartTag: each block started there is ended here, and the flags set there are
	 * cleared here.
	 */
	public final void onEndTag(final String tagName, final int hash)
	{
		if (this.skipping && !"script".equals(tagName))
		{
			return;
		}
		switch (hash)
		{
		case -1364013995:
			this.builder.endBlock();
			return;
		case -1178781136:
			return;
		case -1010136971:
			// optionText stays null when no text came after the option start; its value bytes and
			// flag go both into options and, with formId, to the builder.
			if (this.options == null)
			{
				this.options = new Vector();
			}
			final Object[] opData =
			{ this.optionText, StorageState.toBytes(this.optionValue), new Boolean(this.optionSelected) };
			this.options.addElement(opData);
			this.builder.addOption(this.formId, StorageState.toBytes(this.optionText), StorageState.toBytes(this.optionValue), null, this.optionSelected);
			this.inOption = false;
			this.optionValue = null;
			this.optionText = null;
			return;
		case -1003243718:
			// Compared with handleInput's call, the pending field is emitted with 3 rows, max
			// length 1024 and no size. pendingValue is null when the field had no text.
			if (this.inNamedField)
			{
				String value = null;
				if (this.hasAttribute("uc_default_display"))
				{
					value = this.getAttribute("uc_default_display");
				}
				this.builder.setStyle(this.currentStyle);
				this.builder.addTextArea(this.formId, this.pendingName, null, this.pendingValue, value, this.builder.font, 3, 1024, -1, 2, 1, false);
			}
			this.inNamedField = false;
			this.pendingValue = null;
			this.pendingName = null;
			return;
		case -907685685:
			this.skipping = false;
			return;
		case -906021636:
			// finishSelect is called only while inSelect is set, and the flag is cleared here.
			if (this.inSelect)
			{
				this.inSelect = false;
				this.options = null;
				this.builder.finishSelect(this.formId);
			}
			return;
		case 97:
			// Numeric anchor text below 99 that does not exceed headingLevel becomes the new
			// minimum, and the anchor's bytes and the current node are handed to the loader. The
			// collected text is cleared only on this enabled path.
			if (this.anchorData != null)
			{
				if (AppResources.enabled)
				{
					if (this.anchorText.length() > 0)
					{
						final String str = this.anchorText.toString();
						if (StorageState.isNumeric(str))
						{
							final int level = StorageState.parseLevel(str);
							if (level <= this.headingLevel && level < 99)
							{
								this.headingLevel = level;
								if (this.loader != null)
								{
									this.loader.pendingBytes = this.anchorData;
									this.loader.currentNode = this.builder.currentNode;
								}
							}
						}
						this.anchorText.setLength(0);
					}
				}
				this.anchorData = null;
			}
			this.anchorData = null;
			// Called whether or not an anchor node was opened at the start tag.
			this.builder.closeAnchor();
			return;
		case 98:
			return;
		case 105:
			return;
		case 112:
			this.builder.endBlock();
			return;
		case 117:
			return;
		case 3152:
			return;
		case 3240:
			return;
		case 3273:
		case 3274:
		case 3275:
		case 3276:
		case 3277:
		case 3278:
			this.builder.endBlock();
			return;
		case 3338:
			return;
		case 3453:
			// A list item ends with a line break so the next item starts on a new line.
			this.builder.lineBreak();
			return;
		case 3549:
			this.popLevel();
			return;
		case 3696:
		case 3700:
		case 3710:
			this.builder.endBlock();
			return;
		case 3735:
			this.popLevel();
			break;
		case 97536:
			return;
		case 99339:
			return;
		case 99473:
			this.builder.endBlock();
			return;
		case 104387:
			return;
		case 115608:
			return;
		case 3016401:
			return;
		case 3029410:
			this.builder.endBlock();
			return;
		case 3148879:
			return;
		case 3148996:
			// Controls that come after the form are no longer tied to it.
			this.formId = 0;
			this.builder.endBlock();
			return;
		case 3213227:
			return;
		case 3321850:
			return;
		case 3347973:
			return;
		case 3536714:
			return;
		case 96620249:
			return;
		case 100358090:
			return;
		case 109548807:
			return;
		case 109780401:
			this.inEmbedded = false;
			return;
		case 110115790:
			this.builder.endBlock();
			return;
		case 110371416:
			this.passThrough = false;
			return;
		default:
			break;
		}
	}

	private final void startHeading()
	{
		this.builder.setStyle(this.currentStyle);
		this.builder.startBlock();
	}

	/**
	 * Collects every attribute once, with defaults type "text", size -1 and maxlength 8192, then
	 * builds one control chosen by type. Unknown types fall through to a single-line text field.
	 */
	private final void handleInput()
	{
		String name = null;
		String value = null;
		String type = "text";
		int size = -1;
		int maxlength = 8192;
		boolean checked = false;
		boolean disabled = false;
		boolean hasMaxLength = false;
		name = this.getAttribute("name");
		if (this.hasAttribute("value"))
		{
			value = this.getAttribute("value");
		}
		if (this.hasAttribute("type"))
		{
			type = this.getAttribute("type");
		}
		if (this.hasAttribute("size"))
		{
			size = StorageState.parseInt(this.getAttribute("size"));
		}
		if (this.hasAttribute("maxlength"))
		{
			maxlength = StorageState.parseInt(this.getAttribute("maxlength"));
			// File fields receive -1 unless maxlength was given, so this flag records whether the
			// default 8192 was overridden.
			hasMaxLength = true;
		}
		// disabled and checked only take effect for the exact values "true" and "checked".
		if ("true".equals(this.getAttribute("disabled")))
		{
			disabled = true;
		}
		if ("checked".equals(this.getAttribute("checked")))
		{
			checked = true;
		}
		String altName = null;
		if (this.hasAttribute("uc_default_display"))
		{
			altName = this.getAttribute("uc_default_display");
		}
		final String id = this.getAttribute("id");
		final String src = this.getAttribute("src");
		final int width = StorageState.parseInt(this.getAttribute("width"));
		final int height = StorageState.parseInt(this.getAttribute("height"));
		final String alt = this.getAttribute("alt");
		final boolean camera = "cameramodel".equals(this.getAttribute("extend"));
		final String fileType = this.getAttribute("file_type");
		byte[] nameBytes = null;
		byte[] valueBytes = null;
		byte[] idBytes = null;
		// a value remembered for this field overrides the page's value
		final String savedValue;
		if (StorageState.notEmpty(savedValue = ResourceResolver.lookup(this.builder.nodeCache.seed, name)))
		{
			value = savedValue;
		}
		nameBytes = StorageState.toBytes(name);
		// A missing id falls back to the name bytes.
		idBytes = ((id == null) ? nameBytes : StorageState.toBytes(id));
		valueBytes = StorageState.toBytes(value);
		this.builder.setStyle(this.currentStyle);
		if ("checkbox".equals(type) || "radio".equals(type))
		{
			if ("checkbox".equals(type))
			{
				// Checkboxes and radios are added at a fixed size of 18 by 18.
				this.builder.addCheckbox(this.formId, nameBytes, idBytes, valueBytes, 18, 18, checked, disabled, false, false);
			}
			else
			{
				this.builder.addRadio(this.formId, nameBytes, idBytes, valueBytes, 18, 18, checked, disabled, false, false);
			}
			return;
		}
		if ("reset".equals(type) || "submit".equals(type) || "button".equals(type))
		{
			final byte[] state =
			{ (byte) (disabled ? 2 : 0) };
			final int buttonType = "reset".equals(type) ? 2 : 1;
			int buttonWidth = 0;
			// Button width comes from the value text. With no value, it comes from string table
			// entry 42 for submit and plain buttons, or entry 43 for reset.
			if (!StorageState.isEmpty(value))
			{
				buttonWidth = StorageState.stringWidth(this.builder.font, value);
			}
			else if (buttonType == 1)
			{
				buttonWidth = StorageState.stringWidth(this.builder.font, StringTable.getString(42));
			}
			else if (buttonType == 2)
			{
				buttonWidth = StorageState.stringWidth(this.builder.font, StringTable.getString(43));
			}
			final int buttonHeight = StorageState.fontHeight(this.builder.font);
			// A null value takes the same default label, so the label matches the measured width.
			if (value == null)
			{
				if (buttonType == 1)
				{
					value = StringTable.getString(42);
				}
				else if (buttonType == 2)
				{
					value = StringTable.getString(43);
				}
			}
			this.builder.addButtonText(this.formId, buttonWidth, buttonHeight, name, id, value, buttonType, disabled);
			return;
		}
		if ("file".equals(type))
		{
			int fileStyle = 0;
			int render = 0;
			// Requesting the camera, when capture is supported, gives 16. Otherwise the value is
			// 8, raised to 24 with fileStyle 1 when capture is supported. Disabled adds bit 1:
			// supported, no camera, disabled gives 25.
			if (Platform.isImageCaptureSupported() && camera)
			{
				render = 16;
			}
			else
			{
				render = 8;
				if (Platform.isImageCaptureSupported())
				{
					render = 24;
					fileStyle = 1;
				}
			}
			if (disabled) { render |= 1; }
			this.builder.addFileFieldText(this.formId, name, id, value, null, fileType, hasMaxLength ? maxlength : -1, this.builder.font, fileStyle, render);
			return;
		}
		if ("hidden".equals(type))
		{
			this.builder.addHiddenInput(nameBytes, idBytes, valueBytes, this.formId);
			return;
		}
		if ("image".equals(type))
		{
			// Image buttons resolve and load their source like the image case in onStartTag, with
			// the same {1, imageId} request tag.
			final String imgSrc = StorageTimer.resolve(this.builder.parsedUrl, src);
			final String cacheKey = StorageTimer.toCacheKey(this.builder.baseUrl, imgSrc);
			final int imageId = this.builder.addImageButton(this.formId, nameBytes, idBytes,
					StorageState.toBytes(cacheKey), StorageState.toBytes(alt),
					width, height, disabled);
			if (imgSrc != null && imgSrc.length() != 0 && this.loader != null)
			{
				this.loader.request(new Object[]
				{ new int[]
				{ 1, imageId }, imgSrc }, this, true);
			}
			return;
		}
		int inputMode = 0;
		if ("password".equals(type))
		{
			// Password fields differ from text fields only in input mode 3.
			inputMode = 3;
		}
		int rows = 1;
		this.builder.addTextArea(this.formId, name, id, value, altName, this.builder.font, rows, maxlength, size, 1, inputMode, disabled);
	}

	private final void handleMeta()
	{
		final String equiv = this.getAttribute("http-equiv");
		final String content = this.getAttribute("content");
		// Handles refresh and content-type meta tags; any other kind is ignored.
		if (StorageState.notEmpty(equiv) && "refresh".equals(equiv.toLowerCase()))
		{
			if (this.refreshUrls == null)
			{
				this.refreshUrls = new Vector();
			}
			try
			{
				String interval = null;
				String url = null;
				String sep = "|";
				if (StorageState.notEmpty(content))
				{
					int position = 0;
					final int len = content.length();
					// Parses content such as "5; URL='next.html'". Leading spaces are skipped, and
					// the delay runs up to ',', ';' or a space. With no separator, the whole
					// trimmed content is the delay.
					while (position != len && content.charAt(position) == ' ')
					{
						++position;
					}
					while (position != len && content.charAt(position) != ',' && content.charAt(position) != ';' && content.charAt(position) != ' ')
					{
						++position;
					}
					if (position == len)
					{
						interval = content.trim();
					}
					else
					{
						interval = content.substring(0, position).trim();
						++position;
						while (position != len && content.charAt(position) == ' ')
						{
							++position;
						}
						int start = position;
						// An optional "url" or "URL" must be followed by '='. Without it, start
						// rolls back to the text just after the separator.
						if (content.startsWith("url", position) || content.startsWith("URL", position))
						{
							start += 3;
							while (start != len && content.charAt(start) == ' ')
							{
								++start;
							}
							if (content.charAt(start) != '=')
							{
								start = position;
							}
							else
							{
								++start;
								while (start != len && content.charAt(start) == ' ')
								{
									++start;
								}
							}
						}
						int index = len;
						// A quoted value is cut at the last matching quote, scanning back from the
						// end. If no closing quote is found, index reaches start and is reset to
						// the end of the text.
						if (start < index && (content.charAt(start) == '\"' || content.charAt(start) == '\''))
						{
							final char token = content.charAt(start);
							++start;
							while (index > start)
							{
								if (content.charAt(--index) == token)
								{
									break;
								}
							}
						}
						if (index == start)
						{
							index = len;
						}
						if (start < len)
						{
							final String target = content.substring(start, index).trim();
							url = StorageTimer.resolve(this.builder.parsedUrl, target);
						}
					}
				}
				// entry format: http-equiv|delay;url
				final String desc = StorageState.concat(equiv, sep, StorageState.concat(StorageState.isEmpty(interval) ? "0" : interval, ";", StorageState.isEmpty(url) ? this.loader.currentUrl : url));
				this.refreshUrls.addElement(desc);
			}
			catch (Exception ex)
			{
			}
			return;
		}
		if (StorageState.notEmpty(equiv) && "content-type".equals(equiv.toLowerCase()) && content != null)
		{
			// A charset already known to the reader wins over the meta tag.
			if (!StorageState.isEmpty(this.reader.charset))
			{
				return;
			}
			final String[] contentType = StorageState.parseContentType(content);
			if (StorageState.isEmpty(contentType[1]))
			{
				return;
			}
			// Only charsets containing "gb" switch the reader's encoding. An unsupported name
			// falls back to gb2312, and if that also fails the encoding is left unchanged.
			if (StorageState.indexOf(contentType[1], "gb", 0) != -1)
			{
				try
				{
					this.reader.setEncoding(this.reader.in, contentType[1]);
				}
				catch (UnsupportedEncodingException e)
				{
					try
					{
						this.reader.setEncoding(this.reader.in, "gb2312");
					}
					catch (UnsupportedEncodingException ex2)
					{
					}
				}
			}
		}
	}

	private final void handleSelect()
	{
		this.inSelect = true;
		boolean multiple = false;
		final String name = this.getAttribute("name");
		// multiple counts only when its lower-cased value is "multiple" or "true". A missing name
		// is sent as an empty string.
		if (this.hasAttribute("multiple"))
		{
			String value = this.getAttribute("multiple").toLowerCase();
			multiple = "multiple".equals(value) || "true".equals(value);
		}
		String selectName = "";
		if (name != null)
		{
			selectName = name;
		}
		this.multipleSelect = multiple;
		this.builder.setStyle(this.currentStyle);
		this.builder.addSelectText(this.formId, selectName, this.builder.font, this.multipleSelect);
	}

	private final void handleCell()
	{
		final int colSpan = StorageState.parseInt(this.getAttribute("colspan"));
		final int rowSpan = StorageState.parseInt(this.getAttribute("rowspan"));
		byte code = 0;
		// high bit marks a row span, otherwise the value is the column span
		if (rowSpan > 1)
		{
			code = (byte) (rowSpan | 0x80);
		}
		else if (colSpan > 1)
		{
			code = (byte) colSpan;
		}
		this.builder.setStyle(this.currentStyle);
		this.builder.beginStyledBlock(code);
	}

	private final void startNamedField()
	{
		this.inNamedField = true;
		this.pendingName = this.getAttribute("name");
	}

	private final void handleHeaderCell()
	{
		this.builder.setStyle(this.currentStyle);
		this.builder.beginPlainBlock();
	}

	private final void handleRow()
	{
		this.builder.setStyle(this.currentStyle);
		this.builder.beginParagraph();
	}

	private final void handleParam()
	{
		// Stores the type attribute as a page parameter with the value attribute; an empty type
		// stores nothing.
		final String name = this.getAttribute("type");
		final String value = this.getAttribute("value");
		if (StorageState.notEmpty(name))
		{
			this.pageInfo.setParam(name, value);
		}
	}

	public final void recordAttribute(final String label, final String value)
	{
		try
		{
			// Rules are parsed only when CSS is enabled. Each call takes the next ruleCount as its
			// order, and any parse failure is swallowed.
			if (this.cssEnabled)
			{
				this.styleRules.parse(label, value, this.ruleCount++);
			}
		}
		catch (Exception e)
		{
		}
	}

	public final void handleText(String text)
	{
		// Routes text by state, in this priority: embedded style text, pass-through, skipping,
		// option text, named-field text, then normal page text.
		if (StorageState.isEmpty(text))
		{
			return;
		}
		if (this.inEmbedded)
		{
			this.recordAttribute(this.builder.url, text);
			return;
		}
		if (this.passThrough)
		{
			this.builder.setText(text);
			return;
		}
		if (this.skipping)
		{
			return;
		}

		if (this.inOption)
		{
			// Plain assignment keeps only the last text chunk given for an option or a named
			// field.
			this.optionText = text;
		}
		else if (this.inNamedField)
		{
			this.pendingValue = text;
		}
		else
		{
			// prefix the first text of an ordered list item with its number
			if (isAtLevel(1) && numberPending)
			{
				StringBuffer sb = new StringBuffer();
				int number = 1;
				if (levelStack != null && !levelStack.isEmpty())
				{
					int counter[] = (int[])levelStack.peek();
					number = counter[0];
				}
				sb.append(number).append(".");
				sb.append(text);
				text = sb.toString();
				incrementLevel();
				numberPending = false;
			}

			if (this.anchorData != null)
			{
				this.anchorText.append(text);
			}
			this.builder.setStyle(this.currentStyle);
			this.builder.appendChars(text.toCharArray());
		}
	}

	public final void handleComment(final String comment)
	{
		final String text = comment.trim();
		// ucadCount increments only when the text starts with the marker and a prefix is set, and
		// it increments even if parsing later fails.
		if (text.startsWith("UCAD[") && StorageState.notEmpty(NaviManager.csiPrefix) && this.ucadCount++ < NaviManager.csiMaxAd)
		{
			if (text.length() < 7)
			{
				return;
			}
			String v = null;
			String ad = null;
			boolean found = false;
			try
			{
				// The text between "UCAD[" and the last character is split on ';' into key=value
				// pairs, with keys compared in lower case. "UCAD[v=1;ad=top]" yields v "1" and ad
				// "top", so the query becomes "1;top".
				final String[] params = StorageState.split(text.substring(5, text.length() - 1).trim(), ";");
				for (int i = 0; i < params.length; ++i)
				{
					final int idx = params[i].indexOf(61);
					if (idx != -1)
					{
						if ("v".equals(params[i].substring(0, idx).toLowerCase()))
						{
							v = params[i].substring(idx + 1, params[i].length());
						}
						if ("ad".equals(params[i].substring(0, idx).toLowerCase()))
						{
							ad = params[i].substring(idx + 1, params[i].length());
						}
					}
				}
				if ("1".equals(v))
				{
					found = true;
				}
			}
			catch (Exception e)
			{
			}
			if (found)
			{
				final Object adQuery = v + ";" + ad;
				try
				{
					// Only v equal to "1" sends a request tagged {4}. The thread then waits until
					// notify is called on this object, and errors are ignored.
					synchronized (this)
					{
						this.loader.request(new Object[]
						{ new int[]
						{ 4 }, adQuery }, this, false);
						this.wait();
					}
				}
				catch (Exception ex)
				{
				}
			}
			return;
		}
		final String keyword = "ExtraProxy";
		if (StorageState.contains(text, keyword))
		{
			try
			{
				// Takes the first quoted string as the proxy and the quoted text after urls=" as
				// the URL list. Example: ExtraProxy "p.cgi" urls="a,b" gives "p.cgi" and "a,b".
				// The proxy is resolved against the parsed URL, and the request is sent without
				// waiting.
				int index = 0;
				index = StorageState.indexOf(text, "\"", index);
				int end = StorageState.indexOf(text, "\"", ++index);
				final String proxy = text.substring(index, end);
				index = StorageState.indexOf(text, "urls=\"", end) + 6;
				end = StorageState.indexOf(text, "\"", index + 1);
				final String url = text.substring(index, end);
				if (StorageState.notEmpty(proxy) && StorageState.notEmpty(url))
				{
					final String newUrl = StorageTimer.resolve(this.builder.parsedUrl, proxy);
					final Object[] info = RenderHandler.buildProxyRequest(new String[]
							{ newUrl, url });
					this.loader.request(info, this, false);
				}
			}
			catch (Exception e)
			{
			}
		}
	}

	public final void reset()
	{
		// Clears per-page text, anchor, option and refresh state after the base reset. The level
		// stack is emptied but kept for reuse.
		super.reset();
		this.baseHref = null;
		this.pendingName = null;
		this.pendingValue = null;
		this.options = null;
		this.optionValue = null;
		this.optionText = null;
		this.refreshUrls = null;
		this.anchorText.setLength(0);
		this.anchorData = null;
		if (this.levelStack != null)
		{
			this.levelStack.removeAllElements();
		}
	}

	public final void parse(final InputStream in, final String url)
	{
		// Stored for the image case in onStartTag, which splices a relative base href into this
		// URL.
		this.baseUrl = url;
		// Pending loader requests are cancelled unless the page flags have bit 1 set. The builder
		// is reset unless its bit 7 is set.
		if (this.loader != null && !StorageState.hasFlag(this.pageInfo.flags, 1))
		{
			this.loader.cancelRequests();
		}
		if (!this.builder.hasBit(7))
		{
			this.builder.reset();
		}
		ItemPainter.prepare(this.builder);
		StringBuffer buf;
		(buf = new StringBuffer()).append("body {font-size:");
		// The font-size setting maps 16 to large, 0 to medium and any other size to small.
		final int size = StorageState.getFont(StorageState.defaultFont()).getSize();
		if (size == 16)
		{
			buf.append("large");
		}
		else if (size == 0)
		{
			buf.append("medium");
		}
		else
		{
			buf.append("small");
		}
		buf.append("}");
		// setup needs the arrays filled by cinitclone. After clears they are null until cinitclone
		// runs again, and the style sheet is only rebuilt by a constructor.
		this.setup(HtmlTagHandler.defaultStyle, HtmlTagHandler.skipTags, buf.toString());
		this.blockTagHashes = HtmlTagHandler.blockTags;
		this.parseStream(in);
	}

	/**
	 * Writes every named field as one part of a multipart body with a fixed boundary, which the
	 * request's Content-Type header must carry too. The body goes only to os; the returned array
	 * is always empty, and IO errors end the write silently.
	 */
	public static final byte[] writeMultipart(final String[] names, final String[] values, final String charset, final OutputStream os, final Document doc, final RenderHandler loader)
	{
		final String boundary = "FlPm4LpSXsE";
		final String prefix = "--";
		final String end = "\r\n";
		int fileCount = 0;
		int fileNumber = 0;
		try
		{
			// count the file parts first so each upload knows the total
			for (int i = 0; i < names.length && loader.isActive(); ++i)
			{
				final String key = names[i];
				String value = values[i];
				if (!StorageState.isEmpty(key))
				{
					if (value != null && (value.startsWith("/") && !value.endsWith("/") || value.startsWith("photo://UC_Photo_")))
					{
						fileCount++;
					}
				}
			}
			for (int i = 0; i < names.length && loader.isActive(); ++i) {
				final String key = names[i];
				String value = values[i];
				if (!StorageState.isEmpty(key)) {
					if (value == null) {
						value = "";
					}
					// Fields named "clientAction" are left out of the body.
					if (!"clientAction".equals(key)) {
						if (value != null && (value.startsWith("/") && !value.endsWith("/") || value.startsWith("photo://UC_Photo_"))) {
							final int photoIndex = fileNumber++;
							if (!StorageState.isEmpty(value)) {
								final boolean isPhoto = value.startsWith("photo://UC_Photo_");
								final StringBuffer buf = new StringBuffer();
								buf.append(prefix).append(boundary).append(end);
								buf.append("Content-Disposition: form-data; name=\"").append(key).append("\";");
								final String uploadName = isPhoto ? value.substring(8)
										: value.substring(value.lastIndexOf(47) + 1, value.length());
								buf.append(" filename=\"").append(uploadName).append("\"").append(end);
								// The Content-Type comes from the extension, compared in lower
								// case: jpg or jpeg, png, gif and bmp have their own image types,
								// and anything else is sent as application/octet-stream.
								if (!value.toLowerCase().endsWith(".jpg") && !value.toLowerCase().endsWith(".jpeg")) {
									if (value.toLowerCase().endsWith(".png")) {
										buf.append("Content-Type: image/png").append(end);
									}
									else if (value.toLowerCase().endsWith(".gif")) {
										buf.append("Content-Type: image/gif").append(end);
									}
									else if (value.toLowerCase().endsWith(".bmp")) {
										buf.append("Content-Type: image/bmp").append(end);
									}
									else {
										buf.append("Content-Type: application/octet-stream").append(end);
									}
								}
								else {
									buf.append("Content-Type: image/jpeg").append(end);
								}
								buf.append(end);
								os.write(StorageState.getBytes(buf.toString(), charset));
								// The file bytes are streamed by FileBrowser with this part's
								// index and the total from the first pass.
								FileBrowser.exportFile(value, os, loader, doc, photoIndex, fileCount, isPhoto);
								os.write(end.getBytes());
							}
						}
						else {
							final ByteArrayOutputStream part = new ByteArrayOutputStream();
							final StringBuffer buf = new StringBuffer();
							buf.append(prefix).append(boundary).append(end);
							buf.append("Content-Disposition: form-data; name=\"").append(key).append("\"");
							buf.append(end).append(end);
							// Header bytes use the platform's default encoding, while the value is
							// encoded with the given charset.
							part.write(buf.toString().getBytes());
							part.write(StorageState.getBytes(value, charset));
							part.write(end.getBytes());
							os.write(part.toByteArray());
						}
					}
				}
			}
			// The body ends with "--", the boundary and "--\r\n".
			os.write(prefix.getBytes());
			os.write(boundary.getBytes());
			os.write("--\r\n".getBytes());
		}
		catch (IOException e)
		{
		}
		return new byte[0];
	}

	/**
	 * Pushes {counter 1, kind}, creating the stack on first use.
	 */
	private void pushLevel(final int level)
	{
		if (this.levelStack == null)
		{
			this.levelStack = new Stack();
			int[] data =
			{ 1, level };
			this.levelStack.push(data);
		}
		else
		{
			int[] data =
			{ 1, level };
			this.levelStack.push(data);
		}
	}

	private void popLevel()
	{
		// Popping an empty or missing stack does nothing.
		if (this.levelStack != null && !this.levelStack.isEmpty())
		{
			this.levelStack.pop();
		}
	}

	private void incrementLevel()
	{
		// Advances the top level's item counter; does nothing with no level.
		if (this.levelStack != null && !this.levelStack.isEmpty())
		{
			final int[] level = (int[]) this.levelStack.peek();
			++level[0];
		}
	}

	private boolean isAtLevel(final int level)
	{
		// Compares the top level's kind, and is false when no level is open.
		if (this.levelStack != null && !this.levelStack.isEmpty())
		{
			final int[] currentLevel = (int[]) this.levelStack.peek();
			return currentLevel[1] == level;
		}
		return false;
	}

	static
	{
		Static.regClass(35);
		// Fills the tag hash arrays when the class loads.
		cinitclone();
	}

	/**
	 * Nulls the shared sheet so the next constructed instance rebuilds it from the current
	 * valueTable colours, and refills the hash arrays. skipTags goes to setup, and blockTags
	 * becomes blockTagHashes in parse.
	 */
	public static void cinitclone()
	{
		defaultStyle = null;
		skipTags = new int[]
		{ 3213227, 3347973, 109780401, 3321850, -907685685, 3198432, 3152, 110371416 };
		blockTags = new int[]
		{ 3029410, 112, 99473, -1364013995, 110115790, 3696, 3700, 110326868, 3710, 3273, 3274, 3275,
				3276, 3277, 3278 };
	}

	/**
	 * Releases all three statics. cinitclone must run again before parse, or setup and
	 * blockTagHashes receive null.
	 */
	public static void clears()
	{
		defaultStyle = null;
		skipTags = null;
		blockTags = null;
	}
}
