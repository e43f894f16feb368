/*
 * Translates WML markup into page nodes by reacting to parser callbacks: onStartTag and onEndTag
 * switch on the tag name's hash code, handleText routes character data, and handleComment picks
 * out special comment payloads. Only the card whose id matches the requested one, or the first
 * card when none was requested, is rendered. cardActive gates nearly every branch, and
 * contextMarker lets template content through. Fields carry state from a start tag through its
 * text to its end tag: elementHandle is the node that go, postfield, setvar and do attach to, and
 * other fields hold the pending select and option data. load resets the document, installs the
 * style sheets and drives the parse, while reset clears the per-page state.
 */
package cn.uc.html;

import java.io.InputStream;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import cn.uc.application.app.AppResources;
import cn.uc.application.data.NaviManager;
import cn.uc.application.input.ItemPainter;
import cn.uc.application.input.AppContext;
import cn.uc.engine.render.RenderHandler;
import cn.uc.platform.Platform;
import cn.uc.storage.StorageState;
import cn.uc.storage.StorageTimer;
import unnamed.Static;

/*
**   WmlTagHandler decodes WAP1 WML tags
**   and generates page nodes according
**   to the WML source
*/

public final class WmlTagHandler extends BaseTagHandler
{
	/**
	 * -1 while outside the requested card; set to 1 at the start of the matching card and back to
	 * -1 at its end, so later cards of the deck are skipped.
	 */
	private int             cardActive = -1;
	/**
	 * Timer value divided by 10, e.g. a value of 50 gives 5; stays -1 unless a timer with a
	 * numeric value is seen.
	 */
	public  long            timerValue = -1;
	/**
	 * Numbers options that have no value attribute within one select; reset to 0 when the select
	 * ends.
	 */
	private int             autoValueCounter = 0;
	/**
	 * Smallest access-key number accepted so far; a later link replaces the pending one only if
	 * its number is not larger.
	 */
	private int             accessKeyLimit = 999;
	/**
	 * Bytes of the link node created by the last a start tag; cleared again by the a end tag.
	 */
	private byte[] 			pendingRequestData = null;
	private boolean         anchorOpen = false;
	private String 			anchorText = null;
	/**
	 * Handle of the node that later go, postfield, setvar, option and input elements attach to; 0
	 * when none is open.
	 */
	private int 			elementHandle = 0;
	private String 			cardId = null;
	/**
	 * Non-null only between a template start and end tag, which lets do, go, setvar and postfield
	 * act outside the active card.
	 */
	private Object 			contextMarker = null;	
	private WmlEvent 		currentEvent = null;
	private Hashtable 		cardVariables = null;
	private Hashtable 		inputDefaults = null;
	/**
	 * Card events (ontimer, onenterforward, onenterbackward and onevent) of the active card, in
	 * order of registration.
	 */
	public Vector 		eventList = null;
	private boolean         inSelect = false;
	private String 			selectName = null;
	private String 			selectValue = null;
	private String 			inputName = null;
	private String 			inputDefaultValue = null;
	private boolean         multipleSelect = false;
	/**
	 * Each entry is an Object[4] of option text, value bytes, onpick URL and attached event.
	 */
	private Vector 		optionList = null;
	private boolean         optionPending = false;
	private String 			optionValue = null;
	private String 			optionUrl = null;
	private String 			optionText = null;
	private WmlEvent 		optionEvent = null;
	private boolean         doPending = false;
	private String 			doLabel = null;
	/**
	 * Number of text runs in a paragraph after which a br starts a new block; computed for each
	 * card.
	 */
	private int             pageLimit = Integer.MAX_VALUE;
	/**
	 * One int[1] counter per open p element, counting the text runs appended since its block
	 * started.
	 */
	private Stack       	blockStack = null;

	/**
	 * Built once by the first constructor and shared by all instances until cinitclone or clears
	 * sets it to null.
	 */
	private static StyleSheet defaultStyle = null;
	private static int[] styleEventKeys = null;
	private static int[] styleEventKeysAux = null;
	
	/**
	 * Counts UCAD comments so that no more than NaviManager.csiMaxAd of them are sent.
	 */
	private byte ucadCounter = 0;
	
	static{
		// Runs when the class loads, so the static key tables exist before any instance calls
		// load.
		Static.regClass(31);
		cinitclone();		
	}
	/*
	**   
	**   Constructs a tag handler to process the given
	**   WML document 
	**   
	**   @param doc Document to build during parse
	**   @param loader Used to dispatch image loading request
	**   @param layoutBuilder Layout target of the page content
	**   @param charsetSource Stream used to identify default charset
	**
	*/
	public WmlTagHandler(Document doc, 
			     RenderHandler loader,
			     LayoutBuilder layoutBuilder,
			     StreamSource charsetSource){
		super(doc, loader, layoutBuilder, charsetSource);				
		// Card and link colours come from two entries of AppResources.valueTable written as
		// unpadded hex, e.g. 0xFF becomes "#ff".
		if(defaultStyle == null){
			StringBuffer rules = new StringBuffer();			
			rules.append("*{line-height:1.2}");
			rules.append("p {margin: 5px 0px}");
			rules.append("strong, b {font-weight:bold}");			
			rules.append("u {text-decoration:underline}");
			rules.append("input,select,textarea {margin:2px 1px}");			
			rules.append("card {color:#");
			rules.append(Integer.toHexString(AppResources.valueTable[141]));
			rules.append("}");			
			rules.append("a {color:#");
			rules.append(Integer.toHexString(AppResources.valueTable[142]));
			rules.append("}");
			defaultStyle = new StyleSheet();
			defaultStyle.parse(null, rules.toString(), 0);
		}
	}

	/*
	**  --------------------------------------
	**  Tag callbacks, dispatched by the hash
	**  code of the tag name
	**  --------------------------------------
	*/
	public final void onStartTag(String tagName, int tagNameHashCode) {
		// Cases match String.hashCode of the tag name; the tagName string itself is never
		// compared.
		switch(tagNameHashCode){

		case -1413299531: // "anchor"
			// The anchor's text becomes a submit button at its end tag or at a br, and its nested
			// go fills in the ext: node created here.
			if(cardActive != -1){
				anchorOpen = true;
				elementHandle = document.createNode(StorageState.toBytes("ext:"), 0, 0, null, null);
			}
			break;

		case -1321546630: // "template"
			// Any non-null object marks that parsing is inside a template.
			contextMarker = new Object();
			break;

		case -1320208357: // "onevent"
			// An onevent without a type is ignored and leaves currentEvent null, so its end tag
			// does nothing.
			if(cardActive != -1){
				String eventType = attribute("type");
				if(eventType == null || eventType.length() == 0){
					break;
				}
				elementHandle = document.createNode(StorageState.toBytes("ext:"), 0, 0, null, null);
				currentEvent = new WmlEvent(eventType);
			}
			break;

		case -1010136971: // "option"
			if(cardActive != -1) {
				String url = "";
				String onpick = attribute("onpick");
				if(StorageState.notEmpty(onpick)){
					url = StorageTimer.resolveLink(document.parsedUrl, document.baseUrl, onpick);
				}
				String value = attribute("value");
				// Valueless options get sequential numbers, e.g. the third option without a value
				// gets "3".
				if(StorageState.isEmpty(value)){
					autoValueCounter++;
					value = String.valueOf(autoValueCounter);
				}
				value = ResourceResolver.decode(value, 1, 0);
				if(inSelect){
					optionPending = true;
					optionValue = value;
					// optionUrl holds the resolved onpick URL, or "" if there is none. The
					// option itself is recorded at its end tag.
					optionUrl = url;
				}
			}
			break;

		case -906021636: // "select"
			startSelect();
			break;

		case -905767035: // "setvar"
			handleSetvar();
			break;

		case -891980137: // "strong"
		case 98: // "b"
		case 3198432: // "head"
			break;

		case 97: // "a"
			String anchorHref;
			// href is read inside the condition, so it is looked up only while a card is active.
			if(cardActive != -1 && !StorageState.isEmpty(anchorHref = attribute("href"))){
				String anchorUrl = StorageTimer.resolveLink(document.parsedUrl, document.baseUrl, anchorHref);
				document.navigate(anchorUrl, attribute("confirm"));
				// Remembered so that numeric link text can bind this link as the access-key link
				// in handleText.
				pendingRequestData = document.getLastNodeBytes();
			}
			break;

		case 112: // "p"
			if(cardActive == -1) break;
			// Each p opens a block and pushes a fresh counter that handleText increments and
			// startBlock resets; the end tag calls closeCurrentNode twice and pops the counter.
			document.applySizes(elementStyle);
			document.openBlock();
			if(blockStack == null)
				blockStack = new Stack();

			int[] blockValue = new int[] {0};
			blockStack.push(blockValue);			
			
			startBlock();			
			break;

		case 3152: // "br"
			if(cardActive != -1){
				if(elementHandle != -1){
					flushAnchor();
				}
				document.appendEndMark();
				
				//Inline continuation
				if(blockStack != null && !blockStack.empty()){
					int blockedSize = ((int[])blockStack.peek())[0];								
					// With a pageLimit of 40, once a paragraph holds 40 text runs the next br
					// closes the current node and starts a new block, which sets the counter back
					// to 0.
					if(blockedSize >= pageLimit){
						document.closeCurrentNode();					
						startBlock();			
					}
				}
			}
			break;

		case 3211: // "do"
			String doTitle = null;
			String doType = null;
			String doUrl = "ext:";
			// A do needs attributes and either the active card or an open template.
			if (attributeCount() <= 0 || (cardActive == -1 && contextMarker == null)) {
				break;
			}
			doType = attribute("type");
			if(hasAttribute("label")){
				doTitle = attribute("label");
			}
			doPending = true;
			// The label wins over the type as button text, e.g. type "accept" with no label shows
			// "accept".
			doLabel = (doTitle == null) ? doType : doTitle;

			// reload current card if ext:refresh
			if ("refresh".equals(doType)) {
				doUrl = "ext:refresh";
			}

			// The node created here is what nested go, prev, setvar and postfield attach to, until
			// the do end tag sets elementHandle back to 0.
			elementHandle = document.createNode(StorageState.toBytes(doUrl),
					0, 0, null, null);
			break;				

		case 3304: // "go"
			// go is honoured in the active card, in a template or inside an anchor, and only when
			// it has attributes.
			if((cardActive != -1 || 
					(contextMarker != null) ||
					anchorOpen)
					&& 
					attributeCount() > 0) {
				String goHref = attribute("href");
				String goUrl = StorageTimer.resolveLink(document.parsedUrl, document.baseUrl, goHref);
				String method = attribute("method");
				String postCharset = attribute("accept-charset");
				if (StorageState.isEmpty(postCharset)) {
					// Without accept-charset, the default charset of the charset source is used.
					postCharset = charsetSource.defaultCharset();
				}
				// Method code 1 means post, compared case-insensitively; any other or missing
				// method gives 0.
				byte methodCode = (byte)((method != null && "post".equals(method.toLowerCase())) ? 1 : 0);
				byte[] urlBytes = StorageState.toBytes(goUrl);
				byte[] charsetBytes = StorageState.toBytes(postCharset);
				StorageState.toBytes(null);
				// Writes the target, method and charset into the form node of the enclosing do,
				// anchor or onevent.
				document.updateForm(urlBytes,
						methodCode,
						charsetBytes,
						elementHandle); 
			}
			break;

		case 3338: // "hr"
			document.applySizes(elementStyle);
			document.appendSeparator();
			break;

		case 104387: // "img"
			if(cardActive != -1 && attributeCount() > 0){
				String imageSrc = attribute("src");
				if(!StorageState.isEmpty(imageSrc)){
					// The resolved image URL is sent with the load request, while the key built
					// from it and the base URL is stored in the node.
					String imageUrl = StorageTimer.resolvePath(document.parsedUrl, imageSrc);
					String requestUrl = StorageTimer.toCacheKey(document.baseUrl, imageUrl);
					StorageState.parseInt(attribute("width"));
					StorageState.parseInt(attribute("height"));
					String altText = ResourceResolver.decode(attribute("alt"), 1, 0);
					if(AppResources.imageMode == 0){
						StorageState.fontAscent(AppContext.defaultFont);
						StorageState.fontHeight(AppContext.defaultFont);
						if(StorageState.notEmpty(altText)){
							StorageState.stringWidth(AppContext.defaultFont, altText);
						}
					}
					int imageHandle;
					// An image is placed in one of three ways: as an image button on an open do,
					// anchor or onevent node, as a value node inside an a link, or, standing
					// alone, wrapped in a link of its own.
					if(elementHandle != 0){
						byte[] linkFlags = new byte[1];
						document.applySizes(elementStyle);
						imageHandle = document.addImageButton(elementHandle, linkFlags, null,
								StorageState.toBytes(requestUrl), StorageState.toBytes(altText), 0, 0, false);
					}else if(pendingRequestData != null){
						document.applySizes(elementStyle);
						imageHandle = document.addValueNode(StorageState.toBytes(requestUrl), StorageState.toBytes(altText), null);
					}else{
						// standalone image gets its own link element
						document.navigate("img", null);
						document.applySizes(elementStyle);
						imageHandle = document.addValueNode(StorageState.toBytes(requestUrl), StorageState.toBytes(altText), null);
						document.endLink();
					}
					// Image loading is dispatched only when a render handler is attached, and the
					// request carries the new node's handle.
					if(handler != null)
						handler.dispatch(new Object[]{new int[]{1, imageHandle}, imageUrl}, this, true);
				}
			}
			break;

		case 3046160: // "card"
			// Initialize EventHandlers
			WmlEvent[] handlers = new WmlEvent[3];

			String timerHandler = attribute("ontimer");

			if(StorageState.notEmpty(timerHandler)){
				handlers[0] = new WmlEvent("ontimer");
				String timerHandlerUrl = StorageTimer.resolvePath(document.parsedUrl, timerHandler);
				int nodeHandle = document.createNode(StorageState.toBytes(timerHandlerUrl), 0, 0, StorageState.toBytes(charsetSource.defaultCharset()), null);
				handlers[0].targetId = nodeHandle;
			}
			String enterForwardHandler = attribute("onenterforward");
			if (StorageState.notEmpty(enterForwardHandler)) {
				handlers[1] = new WmlEvent("onenterforward");
				String enterForwardHandlerUrl = StorageTimer.resolvePath(
						document.parsedUrl, enterForwardHandler);
				int nodeHandle = document.createNode(StorageState
						.toBytes(enterForwardHandlerUrl), 0, -1, StorageState
						.toBytes(charsetSource.defaultCharset()), null);
				handlers[1].targetId = nodeHandle;
			}

			String enterBackwardHandler = attribute("onenterbackward");
			if (StorageState.notEmpty(enterBackwardHandler)) {
				handlers[2] = new WmlEvent("onenterbackward");
				String enterBackwardHandlerUrl = StorageTimer.resolvePath(
						document.parsedUrl, enterBackwardHandler);
				int nodeHandle = document.createNode(StorageState
						.toBytes(enterBackwardHandlerUrl), 0, -1, StorageState
						.toBytes(charsetSource.defaultCharset()), null);
				handlers[2].targetId = nodeHandle;
			}

			// Initialize context
			String idAttr = attribute("id");
			String titleAttr = attribute("title");
			// The card becomes active if its id matches the requested one (the first card's). Event
			// handlers are registered afterwards, because addEvent drops them while cardActive is
			// -1.
			if(cardId == null) cardId = idAttr; // a deck without a fragment shows its first card
			// For example, with page id "b", a deck with cards "a" and "b" skips "a" and activates
			// "b".
			if(cardId == null || cardId.equals(idAttr)){
				cardActive = 1;
			}
			
			if(cardActive != -1) document.setText(titleAttr);

			// Slots are cleared after use; handlers of a card that is not active are dropped by
			// addEvent.
			for(int i=0;i<handlers.length;i++){
				WmlEvent h = handlers[i];
				if(h != null){
					addEvent(h);
				}
				handlers[i] = null;
			}

			// Initialize page limit for long pages
			int lineHeight = StorageState.fontHeight(document.font);
			// Roughly twice the number of text lines that fit on screen. For example, viewHeight
			// 320 with a line height of 16 gives 20, shifted to 40.
			pageLimit = document.viewHeight / lineHeight;
			pageLimit = pageLimit << 1;
			break;

		case 3449395: // "prev"
			addBackLink();
			break;

		case 100358090: // "input"
			String inputName;
			String inputDefault;
			String inputType;
			boolean inputDisabled = false;
			// Length limit used when maxlength is absent.
			int inputMaxLength = 8192;
			int inputMode = 0;
			
			if (cardActive == -1 || attributeCount() <= 0) {
				break;
			}
			
			//build input node
			inputName = attribute("name");
			inputDefault = attribute("value");
			inputType = attribute("type");			
			
			if("true".equals(attribute("disabled"))){
				inputDisabled = true;
			}
			if(StorageState.notEmpty(attribute("maxlength"))){
				inputMaxLength = StorageState.parseInt(attribute("maxlength"));
			}
			String format = attribute("format");
			// A format containing N selects input mode 2 except on small screens, and the password
			// type later overrides this with mode 3.
			if(!Platform.isSmallScreen() && StorageState.notEmpty(format) && format.indexOf('N') != -1){
				inputMode = 2;
			}
			// Default value priority, lowest to highest: the value attribute (its decoded form if
			// that is non-empty), the entry in Document.cache under the input name, then a value
			// saved for this page under the URL-derived seed.
			String decodedDefault = ResourceResolver.decode(inputDefault, 1, 0);
			if(StorageState.notEmpty(decodedDefault)){
				inputDefault = decodedDefault;
			}
			
			if(StorageState.isEmpty(inputDefault)){
				inputDefault = StorageState.nullToEmpty((String)Document.cache.get(inputName));
			}
			if("password".equals(inputType)){
				inputMode = 3;
			}

			// The seed is computed from the page URL the first time an input is seen; 0 means not
			// yet computed.
			if (document.nodeCache.seed == 0) {
				document.nodeCache.seed = ResourceResolver.hashOf(document.url);
			}

			String savedValue=ResourceResolver.lookup(document.nodeCache.seed, inputName);
			if(StorageState.notEmpty(savedValue)){
				inputDefault=savedValue;
			}

			document.applySizes(elementStyle);
			
			document.addTextArea(elementHandle,
					inputName,
					null, //title
					inputDefault,
					null, // default label
					document.font, // font
					1, // index
					inputMaxLength,
					-1, // view width
					1, // flags enabled
					inputMode,
					inputDisabled    // disabled
			);
			// local var
			putVariable(inputName, inputDefault);
			break;

		case 110364485: // "timer"
			handleTimer();
			break;

		case 1085444827: // "refresh"
			// Marks the current onevent so that its setvar children write straight into
			// Document.cache.
			markEventSet();
			break;

		case 2009099354: // "postfield"
			// Assign name/value property
			if (attributeCount() > 0 && (cardActive != -1 || contextMarker != null)) {
				String name = attribute("name");
				String value = attribute("value");
				// postfield values are decoded with mode 2, while other attributes in this handler
				// use mode 1.
				value = ResourceResolver.decode(value, 2, 0);

				if(elementHandle != -1){
					document.addHiddenInput(StorageState.toBytes(name), null, StorageState.toBytes(value), elementHandle);
				}
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Closes what the matching start tag opened, so that shared fields such as elementHandle and
	 * the select state do not leak into following elements.
	 */
	public final void onEndTag(String tagName, int tagNameHashCode) {
		switch(tagNameHashCode){
		// Emits the anchor text as a button and sets elementHandle back to 0 so that later
		// elements do not attach to the anchor node.
		case -1413299531: // "anchor"
			if(cardActive != -1 && anchorOpen) {
				flushAnchor();	
				anchorOpen = false;
				elementHandle = 0;
			}
			break;

		case -1321546630: // "template"
			document.appendSeparator();
			// Leaving the template means that do and go outside the active card are ignored again.
			contextMarker = null;
			break;

		case -1320208357: // "onevent"
			if(cardActive != -1 && currentEvent != null){
				// While an option is open, the event is kept and stored with that option at its
				// end tag; otherwise it is registered as a card event only if a node exists for
				// it.
				if(optionPending){
					// attach the event to the pending option
					currentEvent.targetId = elementHandle;
					optionEvent = currentEvent;
				}else if(elementHandle != 0){
					currentEvent.targetId = elementHandle;
					elementHandle = 0;
					addEvent(currentEvent);
				}
				currentEvent = null;
			}
			break;

		case -1010136971: // "option"
			// Append end event
			if(cardActive != -1){
				if(optionText == null){
					optionText = "";
				}
				// Add option here!		    
				boolean defaultSelection = false;
				if(optionPending){			        
					int loopIndex = optionList.size();
					// In a single select, the option whose value equals the select value is the
					// default; otherwise the option whose 1-based position equals ivalue is, e.g.
					// ivalue "2" picks the second option and, when no value was given, also adopts
					// its value as the select value.
					if(!multipleSelect && optionValue != null && optionValue.equals(selectValue)){
						defaultSelection = true;
					}else if(Integer.toString(loopIndex+1)
							.equals(inputDefaultValue)){
						defaultSelection = true;
						if(StorageState.isEmpty(selectValue)){
							selectValue = optionValue;
						}
					}
					Object[] opt = new Object[4];
					opt[0] = optionText;
					opt[1] = StorageState.toBytes(optionValue);
					opt[2] = optionUrl;
					opt[3] = optionEvent;
					optionList.addElement(opt);
					optionPending = false;
				}
				document.addOption(elementHandle,
						StorageState.toBytes(optionText),
						StorageState.toBytes(optionValue),
						StorageState.toBytes(optionUrl),
						defaultSelection);			        

				// Clears the option fields so that the next option starts empty.
				optionText = null;
				optionValue = null;
				optionUrl = null;
				optionEvent = null;
			}
			break;

		case -906021636: // "select"
			if(cardActive != -1){
				// Stores the iname/ivalue and name/value pairs in Document.cache, where later
				// inputs look up defaults, and then resets all select state, including the
				// automatic value counter.
				document.finishSelect(elementHandle);
				//put select name/value into variables
				if(StorageState.notEmpty(inputName) && StorageState.notEmpty(inputDefaultValue)){
					Document.cache.put(inputName, inputDefaultValue);
				}
				if(StorageState.notEmpty(selectName) && StorageState.notEmpty(selectValue)){
					Document.cache.put(selectName, selectValue);
				}

				optionPending = false;
				inSelect = false;
				optionList = null;
				selectName = null;
				selectValue = null;
				inputName = null;
				inputDefaultValue = null;
				autoValueCounter = 0;
			}
			break;

		case 97: // "a"
			if(cardActive != -1){
				document.endLink();
				pendingRequestData = null;
			}
			break;

		case 112: // "p"
			if(cardActive == -1) break;
			document.closeCurrentNode();
			document.closeCurrentNode();
			if(blockStack != null && !blockStack.empty()){
				blockStack.pop();
			}
			break;

		case 3211: // "do"
			if(cardActive != -1 || contextMarker != null){
				if(doPending){
					// The button uses the label chosen at the start tag and attaches to the node
					// created there.
					document.addSubmitButton(elementHandle,
						"wml:do",
						doLabel,
						document.font);
				}
				doPending = false;
				elementHandle = 0;
			}
			break;

		case 3046160: // "card"
			if (cardActive != -1) {
				cardActive = -1; //One and only one card at ONE page
				// Asks for a layout pass once the active card is complete.
				needsRelayout = true;
			}
			break;

		default:
			break;
		}
	}

	/**
	 * A prev element targets the previous page's URL when the handler holds a different page whose
	 * URL does not start with "ext:", and targets ext:back otherwise. Only an open onevent, anchor
	 * or do node is updated.
	 */
	final private void    addBackLink(){
		if(cardActive == -1 && contextMarker == null){
			return;
		}
		
		String page = null;
		if(handler != null &&
				handler.page != null &&
				handler.page != document &&
				handler.page.url != null &&
				!handler.page.url.startsWith("ext:")){
			page = handler.page.url;
		}
		String tgt = StorageState.notEmpty(page) ? page : "ext:back";
		
		if(currentEvent != null ||
				anchorOpen ||
				doPending ){
			document.updateForm(StorageState.toBytes(tgt),
					0, 
					null,
					elementHandle);					    
		}
	}
	
	/**
	 * Set by refresh: state 1 on the current event makes handleSetvar store variables globally
	 * instead of as hidden fields.
	 */
	final private void    markEventSet(){
		if((cardActive != -1 || contextMarker != null) && currentEvent != null){
			currentEvent.state = 1;
		}
	}

	/**
	 * Records the select attributes for the option and end tag handlers. name wins over iname as
	 * the variable key, and an empty key is used when neither is given.
	 */
	final private void startSelect(){
		if(cardActive == -1){
			return;
		}
		inSelect = true;
		String name = attribute("name");
		String value = attribute("value");
		String iname = attribute("iname");
		String ivalue = attribute("ivalue");
		boolean multiple = false;
		String multipleValue = null;
		if((multipleValue = attribute("multiple")) != null &&
			"true".equals(multipleValue.toLowerCase())
		){
			multiple = true;
		}
		value = ResourceResolver.decode(value, 1, 0);
		ivalue = ResourceResolver.decode(ivalue, 1, 0);

		String selectKey = "";
		if(name != null){
			selectKey = name;
		}else if(iname != null){
			selectKey = iname;
		}
		selectName = selectKey;
		selectValue = value;
		inputName = iname;
		inputDefaultValue = ivalue;
		multipleSelect = multiple;

		// Any list left over from an earlier select is dropped before a new one is made.
		if(optionList != null){
			optionList.removeAllElements();
			optionList = null;
		}
		optionList = new Vector(); 
		
		// The select variable starts empty, and its chosen value is written to Document.cache at
		// the select end tag.
		putVariable(selectKey, "");
		if(StorageState.notEmpty(iname)){				    	
			String iVal = (ivalue != null && ivalue.length() != 0) ? ivalue : "";
			if (cardActive != -1) {
				if (inputDefaults == null) {
					inputDefaults = new Hashtable();
				}

				inputDefaults.put(iname, iVal);
			}
		}
		
		document.applySizes(elementStyle);
		
		document.addSelectText(elementHandle,
				selectName,
				document.font,      //font
				multipleSelect      //multiple select
		);
	}

	/**
	 * Works in the active card, in a template or inside a pending do. Within an onevent marked by
	 * refresh, the variable goes straight to Document.cache; otherwise it becomes a hidden field
	 * of the current node.
	 */
	final private void handleSetvar(){
		if(attributeCount() <= 0){
			return;
		}
		if((cardActive == -1 && contextMarker == null) && !doPending){
			return;
		}
		String varName = attribute("name");
		String varValue = attribute("value");
		String decodedValue = ResourceResolver.decode(varValue, 1, 0);
		if(StorageState.notEmpty(decodedValue)){
			varValue = decodedValue;
		}

		if(currentEvent != null && currentEvent.state == 1){
			Document.cache.put(varName, varValue);
			return;
		}
		if(elementHandle != -1){
			document.addHidden(elementHandle,
					StorageState.toBytes(varName),
					StorageState.toBytes(varValue));
		}		
	}
	
	/**
	 * Non-numeric values are ignored and leave timerValue unchanged, and integer division
	 * truncates, e.g. 25 gives 2.
	 */
	final private void handleTimer(){
		if(cardActive == -1){
			return;
		}
		String timerValueStr = attribute("value");
		if(StorageState.isEmpty(timerValueStr)){
			return;
		}
		try{
			long val = Long.parseLong(timerValueStr);
			val = val / 10;
			timerValue = val;
		}catch(NumberFormatException e){
		}		
	}


	/*
	**------------------------------------
	** Utility Methods
	**------------------------------------
	*/
	private void flushAnchor()
	{
	    // Emits the collected text once as a button on the anchor node and then clears it, so a
	    // second call adds nothing until new text arrives.
	    if(!anchorOpen) return;
	    if(StorageState.notEmpty(anchorText)){
			document.addSubmitButton(elementHandle,
				"wml:anchor",
				anchorText,
				document.font
			);
			anchorText = null;				
	    }
	}

	/**
	 * Events reach eventList only while a card is active; the list is created on first use.
	 */
	private void addEvent(WmlEvent we){
		if(cardActive == -1){
			return;
		}
		if(eventList == null){
			eventList = new Vector();
		}
		eventList.addElement(we);
	}

	/**
	 * Like addEvent, this records variables only for the active card and creates the table lazily.
	 */
	private void putVariable(String name, String val){
		if(cardActive == -1){
			return;
		}
		if(cardVariables == null){
			cardVariables = new Hashtable();
		}
		cardVariables.put(name, val);
	}	

	/**
	 * Applies a fresh SizeTable owned by the element style, starts a node, and resets the text-run
	 * counter of the innermost paragraph.
	 */
	private void    startBlock(){
		SizeTable block = new SizeTable();
		block.setOwner(elementStyle);

		document.applySizes(block);
			
		document.appendStartNode();

		if(blockStack != null && !blockStack.empty()){
			int[] blockValue = (int[])blockStack.peek();
			blockValue[0] = 0;
		}
	}

	/*
	**    --------------------------------
	**    Methods Overriding Base Class
	**    --------------------------------	    
	*/    

	public final void handleText(String text){	
		if(cardActive == -1){
			return;
		}				
		if(StorageState.isEmpty(text)){
			return;
		}		
		// Inside a select, text becomes the current option's text, and inside an anchor it becomes
		// the anchor label; each later run replaces the earlier one. Otherwise the text is
		// appended to the page.
		String decoded = ResourceResolver.decode(text, 1, 0);		

		if(inSelect) {
			optionText = decoded;
			return;
		}
		if(anchorOpen){
			anchorText = decoded;
			return;
		}
		
		document.applySizes(elementStyle);
		
		document.appendChars(decoded.toCharArray());

		// Counts text runs rather than characters, for the br split in onStartTag.
		if(blockStack != null && !blockStack.empty()){
			int[] blockValue = (int[])blockStack.peek();
			blockValue[0]++;
		}			

		//Assign string to link
		if (pendingRequestData != null && AppResources.enabled 
				&& StorageState.isNumeric(decoded)) {				
			//Accept any later link with smaller accesskey
			int key = StorageState.parseLevel(decoded);
			if(key <= accessKeyLimit && key < 99){
				accessKeyLimit = key;
				if(handler != null){
					handler.pendingBytes = pendingRequestData;
					handler.currentNode = document.currentNode;						
				}
			}				
		}
		
	}

	/**
	 * Handles two kinds of comments. A UCAD[...] payload of semicolon-separated key=value pairs,
	 * with keys matched case-insensitively, is dispatched as an ad request only when v is "1" and
	 * a prefix is configured, and the parse thread then blocks in wait until this handler is
	 * notified. A comment containing ExtraProxy supplies its first quoted string as a proxy URL
	 * and its urls="..." value as the URL list. Exceptions from malformed payloads are caught and
	 * ignored.
	 */
	public final void handleComment(String payload)
	{
		if(payload.startsWith("UCAD[") &&
				StorageState.notEmpty(NaviManager.csiPrefix) &&
				ucadCounter++ < NaviManager.csiMaxAd){

			if(payload.length() < 7){
				return;
			}

			String v = null;
			String ad = null;

			boolean noError = false;
			try {
				// Drops the five-character "UCAD[" prefix and the last character, e.g.
				// "UCAD[v=1;ad=x]" gives "v=1;ad=x".
				String body = payload.substring(5, payload.length() - 1).trim();
				String[] pairs = StorageState.split(body, ";");
				int lastPos = 0;
				for (int i = 0; i < pairs.length; i++) {
					if ((lastPos = pairs[i].indexOf('=')) != -1) {
						if ("v".equals(pairs[i].substring(0, lastPos).toLowerCase())) {
							v = pairs[i].substring(lastPos + 1, pairs[i].length());
						}
						if ("ad".equals(pairs[i].substring(0, lastPos)
								.toLowerCase())) {
							ad = pairs[i].substring(lastPos + 1, pairs[i].length());
						}

					}
				}
				if ("1".equals(v)) {
					noError = true;
				}
			} catch (Exception e) {
			}
			if (!noError) {
				return;
			}

			// For example, v "1" and ad "x" give "1;x"; a missing ad appends the text "null".
			String request = new StringBuffer().append(v).append(";").append(ad).toString();

			try {
				// wait until the handler has processed the request
				synchronized (this) {
					Object[] adRequest = new Object[2];
					adRequest[0] = new int[]{3};
					adRequest[1] = request;
					handler.dispatch(adRequest, this, true);
					this.wait();
				}
			} catch (Exception e) {
			}
		}else if (StorageState.contains(payload, "ExtraProxy")) {
			try {
				int begin = StorageState.indexOf(payload, "\"", 0);
				int end = StorageState.indexOf(payload, "\"", begin + 1);
				String proxyUrl = payload.substring(begin+1, end);
				begin = StorageState.indexOf(payload, "urls=\"", end);
				// begin + 6 skips the six characters of urls=" so the substring starts at the list
				// itself.
				end = StorageState.indexOf(payload, "\"", begin + 6 + 1);
				String proxyUrls = payload.substring(begin + 6, end);
				if(StorageState.notEmpty(proxyUrl) && StorageState.notEmpty(proxyUrls)){
					proxyUrl = StorageTimer.resolvePath(document.parsedUrl, proxyUrl);
					Object[] proxyRequest = RenderHandler.buildProxyRequest(new String[]{proxyUrl, proxyUrls});
					handler.dispatch(proxyRequest, this, false);
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Clears per-page state on top of the base reset, including the handler reference, so the next
	 * load takes the path without a handler unless a handler is assigned again.
	 */
	public final void		reset(){
		super.reset();
		if (cardVariables != null) {
			cardVariables.clear();
		}
		cardVariables = null;
		if (inputDefaults != null) {
			inputDefaults.clear();
		}
		if (blockStack != null) {
			blockStack.removeAllElements();
		    blockStack = null;
		}
		inputDefaults = null;
		eventList = null;
		currentEvent = null;
		contextMarker = null;
		selectName = null;
		selectValue = null;
	    inputDefaultValue = null;
	    inputName = null;
	    optionValue = null;
	    optionText = null;
	    optionUrl = null;
		handler = null;
		cardId = null;
		doLabel = null;
		anchorText = null;
	}

	/**
	 * Stores the requested card id and resets the document, first starting the handler's worker
	 * when a handler is attached. It then builds a card font-size rule (size 16 gives large, 0
	 * gives medium, anything else small), installs it with the shared style sheet and key tables,
	 * and parses the stream.
	 */
	public final void load(InputStream in, String pageId){
		cardId = pageId;
		if (handler != null) {
			handler.startWorker();
			document.reset();
			ItemPainter.prepare(document);
		} else {
			document.reset();
		}

		StringBuffer defaultStyleSheet = new StringBuffer();
		defaultStyleSheet.append("card {font-size:");
		int style = StorageState.getFont(StorageState.defaultFont()).getSize();
		if (style == 16) {
			defaultStyleSheet.append("large");
		} else if (style == 0) {
			defaultStyleSheet.append("medium");
		} else {
			defaultStyleSheet.append("small");
		}
		defaultStyleSheet.append("}");

		setup(defaultStyle, styleEventKeys, defaultStyleSheet.toString());
		blockTagHashes = styleEventKeysAux;
		
		parseStream(in);
	}	
	
	/**
	 * Rebuilds the static key tables and clears defaultStyle so the next constructor builds it
	 * again. load passes the first table to setup and installs the second as blockTagHashes.
	 */
	public static void cinitclone(){
		defaultStyle = null;	
		// hash codes of the tag names
		styleEventKeys = new int[]{
				117846, // "wml"
				3347973, // "meta"
				-1321546630, // "template"
				110364485, // "timer"
				3198432, // "head"
				3152, // "br"
				-905767035, // "setvar"
				2009099354, // "postfield"
		};
		styleEventKeysAux = new int[]{
				3046160, // "card"
				112 // "p"
		};
	}
	
	/**
	 * Drops all static tables; a later load passes null tables until cinitclone runs again.
	 */
	public static void clears(){
		defaultStyle = null;
		styleEventKeys = null;
		styleEventKeysAux = null;
	}

}
