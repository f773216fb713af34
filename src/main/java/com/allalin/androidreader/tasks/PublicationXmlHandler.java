/*
 * Builds the reader's in-memory model of a publication from its XML by reacting to SAX start, text
 * and end events. startElement creates the current article, page, overlay or container list and
 * fills it from attributes through the parse helpers. characters collects text only while a text
 * element is open. endElement hands finished lists to the open state, scrollable or page, and
 * finished pages and articles to their parents. Shared flags (addToPortrait, parsingState,
 * parsingScrollable, parsingButtons) decide where each child list goes, so the nesting order of
 * elements matters; getArticle and getPublicationSettings return the results afterwards.
 */
package com.allalin.androidreader.tasks;

import android.content.Context;
import android.net.Uri;

import com.allalin.androidreader.R;
import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.UIBase.TMBuilder;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.Action;
import com.allalin.androidreader.model.Article;
import com.allalin.androidreader.model.ImageSequence;
import com.allalin.androidreader.model.Movie;
import com.allalin.androidreader.model.Multistate;
import com.allalin.androidreader.model.Page;
import com.allalin.androidreader.model.Pagelink;
import com.allalin.androidreader.model.Publication;
import com.allalin.androidreader.model.Scrollable;
import com.allalin.androidreader.model.Sound;
import com.allalin.androidreader.model.State;
import com.allalin.androidreader.model.TMButton;
import com.allalin.androidreader.model.Weblink;
import com.allalin.androidreader.model.Weboverlay;
import com.allalin.androidreader.model.Webviewer;
import com.allalin.androidreader.util.PublicationUtil;

import java.util.ArrayList;
import java.util.Locale;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Keeps all parse state in fields, so values carry from one SAX event to the next; a publication
 * start tag clears only the article list, not the other fields.
 */
public class PublicationXmlHandler extends DefaultHandler {
	private final String TAG = "com.allalin.androidreader.tasks.XmlHandler";
	/**
	 * Text of the current text element; replaced by a fresh buffer at each such start tag and read
	 * back at the matching end tag.
	 */
	StringBuffer buff = null;
	/**
	 * True only between the start and end of name, title, tagline, articleURL, thumb and full, so
	 * whitespace between other elements never reaches the buffer.
	 */
	boolean buffering = false;
	/**
	 * Selects which current page receives page-level children (portpage when true, landpage when
	 * false) and which list a finished page joins; set by the landscape and portrait start tags.
	 */
	boolean addToPortrait = false;
	/**
	 * Layout size from the publication element, ordered so width is the longer side;
	 * parsePublication defaults them to 1024 by 768.
	 */
	int width = 0, height = 0;
	Publication publication = new Publication();
	/**
	 * Slack a page's height may exceed the default page height before isLongPage reports a long
	 * page.
	 */
	public static final int LONGPAGE_DETECTION_MARGIN = 2;
	/**
	 * Finished articles in document order, returned by getArticle.
	 */
	ArrayList<Article> articles = new ArrayList<Article>();
	Article article = null;
	/**
	 * Valid pages of the current article for each orientation; replaced at every article end, so
	 * the article just finished keeps the lists it was given.
	 */
	ArrayList<Page> landpages = new ArrayList<Page>();
	ArrayList<Page> portpages = new ArrayList<Page>();
	/**
	 * Page currently being filled for each orientation, replaced by parsePage at every page start
	 * tag.
	 */
	Page landpage = new Page();
	Page portpage = new Page();
	ArrayList<Pagelink> pagelinks = new ArrayList<Pagelink>();
	ArrayList<Weboverlay> weboverlays = new ArrayList<Weboverlay>();
	ArrayList<Movie> movies = new ArrayList<Movie>();
	ArrayList<Multistate> multistates = new ArrayList<Multistate>();
	/**
	 * Multistate being built and its valid states; parseMultistate and parseSlideshow reset both.
	 */
	Multistate multistate = null;
	ArrayList<State> states = new ArrayList<State>();
	State state = null;
	ArrayList<Sound> sounds = new ArrayList<Sound>();
	String[] dimensions;
	ImageSequence imagesequence;
	Movie movie;
	Sound sound;
	Pagelink pagelink;
	Weboverlay weboverlay;
	private ArrayList<Weblink> weblinks;
	private Weblink weblink;
	private Webviewer webview;
	private ArrayList<Webviewer> webviewers;
	/**
	 * True from a state start tag to its end tag; list containers that end meanwhile attach to the
	 * state before any scrollable or page.
	 */
	private boolean parsingState;
	private double rawScreenHeight;
	private double rawScreenWidth;
	/**
	 * True from a scrollable start tag to its end tag; list containers that end meanwhile attach
	 * to the scrollable unless a state is also open.
	 */
	private boolean parsingScrollable;
	private ArrayList<Scrollable> scrollables;
	/**
	 * True from a button start tag to its end tag; actions parsed meanwhile take the button's
	 * bounds and are added to the button.
	 */
	private boolean parsingButtons;
	private ArrayList<Action> actions;
	private Action action;
	private ArrayList<ImageSequence> sequences;
	private ArrayList<TMButton> buttons;
	private TMButton button;
	private Scrollable scrollable;
	/**
	 * Text of the last title, tagline and articleURL elements; attached to the first page of an
	 * orientation when that orientation ends, and not cleared between articles.
	 */
	private String mTitle, mTagline, mArticleUrlString;
	private boolean addStateToStates; // invalid states are not added to states
	private int screenDimensionMultiplier;
	private Context mContext;

	/**
	 * Reads the best-fit device type once; the raw sizes are stored crosswise (height from the raw
	 * width, width from the raw height), and on non-phones 48 is taken off the stored width.
	 */
	public PublicationXmlHandler(TwixlReaderAndroidActivity context) {
		this.mContext = context;
		PublicationUtil.XmlTypes deviceType = PublicationUtil.determineBestFitPublicationXmlForDevice();
		rawScreenHeight = deviceType.getRawWidth();
		rawScreenWidth = deviceType.getRawHeight();
		rawScreenWidth = (deviceType.isPhone()) ? rawScreenWidth : rawScreenWidth - 48;
		screenDimensionMultiplier = deviceType.getMultiplier();
	}

	/**
	 * Returns the live list, so it holds every article only after the parse finished; a new
	 * publication start tag clears it.
	 */
	public ArrayList<Article> getArticle() {
		return articles;
	}

	/**
	 * Returns the settings object filled by parsePublication and downgraded to invalid by failed
	 * article checks.
	 */
	public Publication getPublicationSettings() {
		return publication;
	}

	/**
	 * SAX may split one text node over several calls, so text is appended rather than assigned.
	 */
	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		if (buffering) {
			buff.append(ch, start, length);
		}
	}

	/**
	 * Closes what startElement opened: text elements copy their buffer out, containers hand their
	 * list to the owner picked by the flags, and an article end checks validity and emits
	 * articles. Unlike startElement, exceptions here are not caught and end the parse.
	 */
	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		if (localName.equalsIgnoreCase("publication")) {
			TMLog.d(this.getClass(), "End parsing publication xml");
		} else if (localName.equalsIgnoreCase("article")) {
			// Each orientation mode requires pages in the matching orientations; any article that
			// fails marks the whole publication invalid, and no article-level step sets it back to
			// valid.
			if (publication.getBothOrientations().equals("both") && article.invalidPagesCombination()) {
				publication.setValidPublication(false);
			}
			if (publication.getBothOrientations().equals("landscape") && (article.getLandpages() == null || article.getLandpages().size() == 0)) {
				publication.setValidPublication(false);
			}
			if (publication.getBothOrientations().equals("portrait") && (article.getPortpages() == null || article.getPortpages().size() == 0)) {
				publication.setValidPublication(false);
			}

			// Normal publications add the article as one unit and only if it is valid;
			// horizontal-only publications skip this and use the loop below.
			if (article.isValid() && !publication.isHorizontalOnly()) {
				articles.add(article);
			}
			// A horizontal-only publication shows every page as an article of its own, named as
			// its article, so the pager goes page by page.
			for (int i = 0; publication.isHorizontalOnly() && i < Math.max(landpages.size(), portpages.size()); i++) {
				// The source article's validity is not checked on this path; each page article
				// copies only the name and the playlist.
				Article page = new Article();
				page.setName(article.getName());
				page.setBackgroundMusicPlaylist(article.getBackgroundMusicPlaylist());
				// Orientations may differ in page count: with 3 landscape and 2 portrait pages, i
				// runs 0 to 2 and the third article gets the third landscape page and null
				// portrait pages.
				page.setLandpages(i < landpages.size() ? new ArrayList<Page>(landpages.subList(i, i + 1)) : null);
				page.setPortpages(i < portpages.size() ? new ArrayList<Page>(portpages.subList(i, i + 1)) : null);
				articles.add(page);
			}

			// Fresh article and page lists for the next article; the title, tagline and URL texts
			// are left as they are.
			article = new Article();
			landpages = new ArrayList<Page>();
			portpages = new ArrayList<Page>();
		} else if (localName.equalsIgnoreCase("name")) {
			buffering = false;
			article.setName(buff.toString());
		} else if (localName.equalsIgnoreCase("landscape")) {
			addToPortrait = true;

			// Only a nonempty list is set, so an orientation with no valid pages is never set on
			// the article; title, tagline and URL go on the first page only.
			if (landpages.size() != 0) {
				landpages.get(0).setTitle(mTitle);
				landpages.get(0).setTagline(mTagline);
				landpages.get(0).setArticleUrlString(mArticleUrlString);
				article.setLandpages(landpages);
			}
		} else if (localName.equalsIgnoreCase("portrait")) {
			addToPortrait = false;
			// Same as the landscape branch, for portrait pages.
			if (portpages.size() != 0) {
				portpages.get(0).setTitle(mTitle);
				portpages.get(0).setTagline(mTagline);
				portpages.get(0).setArticleUrlString(mArticleUrlString);
				article.setPortpages(portpages);
			}
		} else if (localName.equalsIgnoreCase("title")) {
			buffering = false;
			// Stored, not applied: the text reaches a page only when the enclosing landscape or
			// portrait element ends, so title must close before that.
			mTitle = buff.toString();
		} else if (localName.equalsIgnoreCase("tagline")) {
			buffering = false;
			mTagline = buff.toString();
		} else if (localName.equalsIgnoreCase("articleURL")) {
			buffering = false;
			mArticleUrlString = buff.toString();
		} else if (localName.equalsIgnoreCase("page")) {
			// Pages that fail isValid are dropped; the check sees the page as filled by parsePage
			// and by its thumb, full and child elements.
			if (!addToPortrait) {
				if (landpage.isValid(mContext)) {
					landpages.add(landpage);
				}
			} else {
				if (portpage.isValid(mContext)) {
					portpages.add(portpage);
				}
			}
		} else if (localName.equalsIgnoreCase("thumb")) {
			buffering = false;
			// thumb and full go to the current page of the current orientation.
			getLandOrPortrait(addToPortrait).setThumb(buff.toString());
		} else if (localName.equalsIgnoreCase("full")) {
			buffering = false;
			getLandOrPortrait(addToPortrait).setFull(buff.toString());
		} else if (localName.equalsIgnoreCase("pagelinks")) {
			// The owner is picked by priority: an open state first, then an open scrollable, then
			// the current page, so a state nested in a scrollable gets the list.
			if (parsingState) {
				state.setPagelinks(pagelinks);
			} else if (parsingScrollable) {
				scrollable.setPagelinks(pagelinks);
			} else {
				getLandOrPortrait(addToPortrait).setPagelinks(pagelinks);
			}
		} else if (localName.equalsIgnoreCase("weboverlays")) {
			// Weboverlays always attach to the page, even inside a state or scrollable.
			getLandOrPortrait(addToPortrait).setWeboverlays(weboverlays);
		} else if (localName.equalsIgnoreCase("movies")) {
			if (parsingState) {
				state.setMovies(movies);
			} else if (parsingScrollable) {
				scrollable.setMovies(movies);
			} else {
				getLandOrPortrait(addToPortrait).setMovies(movies);
			}
		} else if (localName.equalsIgnoreCase("movie")) {

		} else if (localName.equalsIgnoreCase("multistates")) {
			// An empty multistates list is not set, while a slideshows end sets its list even when
			// empty.
			if (multistates.size() > 0) {
				getLandOrPortrait(addToPortrait).setMultistates(multistates);
			}
		} else if (localName.equalsIgnoreCase("multistate")) {
			// A multistate with no valid states is dropped even if its own isValid holds.
			if (multistate.isValid() && states.size() > 0) {
				multistate.setStates(states);
				multistates.add(multistate);
			}
		} else if (localName.equalsIgnoreCase("state")) {
			// Invalid states and states whose parsing failed are skipped; parsingState clears in
			// both cases, so later containers go back to the scrollable or page.
			if (addStateToStates)
				states.add(state);
			parsingState = false;
		} else if (localName.equalsIgnoreCase("weblinks")) {
			if (parsingState) {
				state.setWeblinks(weblinks);
			} else if (parsingScrollable) {
				scrollable.setWeblinks(weblinks);
			} else {
				getLandOrPortrait(addToPortrait).setWeblinks(weblinks);
			}

		} else if (localName.equalsIgnoreCase("webviewers")) {
			getLandOrPortrait(addToPortrait).setWebviewers(webviewers);
		} else if (localName.equalsIgnoreCase("scrollables")) {
			getLandOrPortrait(addToPortrait).setScrollables(scrollables);
		} else if (localName.equalsIgnoreCase("scrollable")) {
			// Clears only the flag; the scrollable was already added by parseScrollables at its
			// start tag, and lists set on it later reach the same object.
			parsingScrollable = false;
		} else if (localName.equalsIgnoreCase("slideshows")) {
			getLandOrPortrait(addToPortrait).setMultistates(multistates);
		} else if (localName.equalsIgnoreCase("slideshow")) {
			if (multistate.isValid() && states.size() > 0) {
				multistate.setStates(states);
				multistates.add(multistate);
			}
		} else if (localName.equalsIgnoreCase("actions")) {
			// Same state, scrollable, page priority as for pagelinks.
			if (parsingState)
				state.setActions(actions);
			else if (parsingScrollable)
				scrollable.setActions(actions);
			else
				getLandOrPortrait(addToPortrait).setActions(actions);
		} else if (localName.equalsIgnoreCase("sounds")) {
			if (parsingState) {
				state.setSounds(sounds);
			} else if (parsingScrollable) {
				scrollable.setSounds(sounds);
			} else {
				getLandOrPortrait(addToPortrait).setSounds(sounds);
			}
		} else if (localName.equalsIgnoreCase("imagesequences")) {
			getLandOrPortrait(addToPortrait).setImagessequences(sequences);
		} else if (localName.equalsIgnoreCase("button")) {
			// Ends routing of actions to the button; the button itself was added at its start tag.
			parsingButtons = false;
		} else if (localName.equalsIgnoreCase("buttons")) {
			// Inside a state or scrollable, buttons are turned into actions; only at page level
			// are they kept as buttons.
			if (parsingState)
				state.setActionsFromButtons(buttons);
			else if (parsingScrollable)
				scrollable.setActionsFromButtons(buttons);
			else
				getLandOrPortrait(addToPortrait).setButtons(buttons);
		}
	}

	/**
	 * Any exception from a branch is logged and swallowed, so one bad element does not stop the
	 * parse; its end tag still arrives and acts on whatever was built.
	 */
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		try {
			if (localName.equalsIgnoreCase("publication")) {
				// Clears earlier results so the handler can take a new publication element; all
				// other fields keep their values.
				articles.clear();
				parsePublication(attributes);
			} else if (localName.equalsIgnoreCase("article")) {
				// A new article also comes from every article end; this start tag replaces it
				// before any child uses it.
				article = new Article();
				parseArticle(attributes);
			} else if (localName.equalsIgnoreCase("name")) {
				// Starts collecting the text of a name element; the same setup is used for title,
				// tagline, articleURL, thumb and full.
				buff = new StringBuffer("");
				buffering = true;
			} else if (localName.equalsIgnoreCase("landscape")) {
				addToPortrait = false;
			} else if (localName.equalsIgnoreCase("portrait")) {
				addToPortrait = true;
			} else if (localName.equalsIgnoreCase("title")) {
				buff = new StringBuffer("");
				buffering = true;
			} else if (localName.equalsIgnoreCase("tagline")) {
				buff = new StringBuffer("");
				buffering = true;
			} else if (localName.equalsIgnoreCase("articleURL")) {
				buff = new StringBuffer("");
				buffering = true;
			} else if (localName.equalsIgnoreCase("pages")) {
				// count is optional; a value that is not an integer throws, and the catch below
				// logs it.
				if (attributes.getValue("count") != null)
					article.setPagescount(Integer.parseInt(attributes.getValue("count")));
			} else if (localName.equalsIgnoreCase("page")) {
				parsePage(attributes);
			} else if (localName.equalsIgnoreCase("thumb")) {
				buff = new StringBuffer("");
				buffering = true;
			} else if (localName.equalsIgnoreCase("full")) {
				buff = new StringBuffer("");
				buffering = true;
			} else if (localName.equalsIgnoreCase("pagelinks")) {
				// Each container start creates a new list, and each item parser adds to whichever
				// list was created last.
				pagelinks = new ArrayList<Pagelink>();
			} else if (localName.equalsIgnoreCase("pagelink")) {
				parsePagelinks(attributes);
			} else if (localName.equalsIgnoreCase("weboverlays")) {
				weboverlays = new ArrayList<Weboverlay>();
			} else if (localName.equalsIgnoreCase("weboverlay")) {
				parseWeboverlay(attributes);
			} else if (localName.equalsIgnoreCase("movies")) {
				movies = new ArrayList<Movie>();
			} else if (localName.equalsIgnoreCase("movie")) {
				parseMovies(attributes);
			} else if (localName.equalsIgnoreCase("multistates")) {
				multistates = new ArrayList<Multistate>();
			} else if (localName.equalsIgnoreCase("multistate")) {
				// parseMultistate replaces this object again and also starts a new states list.
				multistate = new Multistate();
				parseMultistate(attributes);
			} else if (localName.equalsIgnoreCase("state")) {
				parseState(attributes);
			} else if (localName.equalsIgnoreCase("weblinks")) {
				weblinks = new ArrayList<Weblink>();
			} else if (localName.equalsIgnoreCase("weblink")) {
				parseWeblinks(attributes);
			} else if (localName.equalsIgnoreCase("webviewers")) {
				webviewers = new ArrayList<Webviewer>();
			} else if (localName.equalsIgnoreCase("webviewer")) {
				parseWebviewers(attributes);
			} else if (localName.equalsIgnoreCase("scrollables")) {
				scrollables = new ArrayList<Scrollable>();
			} else if (localName.equalsIgnoreCase("scrollable")) {
				parseScrollables(attributes);
			} else if (localName.equalsIgnoreCase("slideshows")) {
				multistates = new ArrayList<Multistate>();
			} else if (localName.equalsIgnoreCase("slideshow")) {
				multistate = new Multistate();
				parseSlideshow(attributes);
			} else if (localName.equalsIgnoreCase("actions")) {
				actions = new ArrayList<Action>();
			} else if (localName.equalsIgnoreCase("action")) {
				parseAction(attributes);
			} else if (localName.equalsIgnoreCase("sounds")) {
				sounds = new ArrayList<Sound>();
			} else if (localName.equalsIgnoreCase("sound")) {
				parseSound(attributes);
			} else if (localName.equalsIgnoreCase("imagesequences")) {
				sequences = new ArrayList<ImageSequence>();
			} else if (localName.equalsIgnoreCase("imagesequence")) {
				parseImageSequence(attributes);
			} else if (localName.equalsIgnoreCase("buttons")) {
				buttons = new ArrayList<TMButton>();
			} else if (localName.equalsIgnoreCase("button")) {
				parseButtons(attributes);
			}
		} catch (Exception e) {
			TMLog.e(this.getClass(), e);
		}
	}

	/**
	 * Both attributes are optional; showInScrubber counts as true only for yes in any case.
	 */
	private void parseArticle(Attributes attributes) {
		TMLog.ed(this.getClass(), "parseArticle");
		if (attributes.getValue("showInScrubber") != null) {
			article.setShowInScrubber(parseBoolean("showInScrubber", attributes));
		}
		if (attributes.getValue("backgroundMusicPlaylist") != null) {
			article.setBackgroundMusicPlaylist(attributes.getValue("backgroundMusicPlaylist"));
		}
	}

	/**
	 * Fills the publication settings from the root element's attributes in document order and
	 * derives width and height from layout.
	 */
	private void parsePublication(Attributes attributes) {
		TMLog.ed(this.getClass(), "parsePublication");

		// Defaults kept when the element has no layout attribute.
		width = 1024;
		height = 768;

		for (int i = 0; i < attributes.getLength(); i++) {
			String localName = attributes.getLocalName(i);
			if (localName.equalsIgnoreCase("orientations")) {
				publication.setBothOrientations(attributes.getValue(i));
			}
			if (localName.equalsIgnoreCase("number")) {
				publication.setNumber(attributes.getValue(i));
			}
			if (localName.equalsIgnoreCase("name")) {
				// Kiosk and preview apps use the product title, single apps the app_name string
				// resource, and every other app type the XML value.
				if (ReaderApplication.appType.toString().equals("kiosk") || ReaderApplication.appType.toString().equals("preview")) {
					publication.setName(ReaderApplication.productTitle);
				} else if (ReaderApplication.appType.toString().equals("single")) {
					publication.setName(mContext.getResources().getString(R.string.app_name));
				} else {
					publication.setName(attributes.getValue(i));
				}
			}
			if (localName.equalsIgnoreCase("horizontalOnly")) {
				publication.setHorizontalOnly(parseBoolean(attributes.getValue(i)));
			}
			// Runs once per attribute, so a publication element with no attributes never reaches
			// it; article checks can later set it to false.
			publication.setValidPublication(true);
			if (localName.equalsIgnoreCase("edition")) {
				publication.setEdition(attributes.getValue(i));
			}
			if (localName.equalsIgnoreCase("showStatusBar")) {
				publication.setShowStatusBar(parseBoolean(attributes.getValue(i)));
			}
			if (localName.equalsIgnoreCase("scrubber")) {
				publication.setScrubber(parseBoolean(attributes.getValue(i)));
			}
			if (localName.equalsIgnoreCase("allowSharing")) {
				publication.setAllowSharing(parseBoolean(attributes.getValue(i)));
			}
			if (localName.equalsIgnoreCase("scrollEnabled")) {
				publication.setScrollEnabled(parseBoolean(attributes.getValue(i)));
			}
			if (localName.equalsIgnoreCase("layout")) {
				// layout has the form AxB and the larger number becomes width: for 768x1024,
				// dimensions is [768, 1024], giving width 1024 and height 768.
				dimensions = attributes.getValue("layout").split("x");
				if (Integer.parseInt(dimensions[0]) > Integer.parseInt(dimensions[1])) {
					width = Integer.parseInt(dimensions[0]);
					height = Integer.parseInt(dimensions[1]);
				} else {
					width = Integer.parseInt(dimensions[1]);
					height = Integer.parseInt(dimensions[0]);
				}

				// Each known device type whose raw width or raw height equals the layout value
				// replaces it with that type's width or height; values matching no type stay as
				// given.
				for (PublicationUtil.XmlTypes xmlType : PublicationUtil.XmlTypes.values()) {
					if (xmlType.getRawWidth() == width)
						width = xmlType.getWidth();
					if (xmlType.getRawHeight() == height)
						height = xmlType.getHeight();
				}
			}
			if (localName.equalsIgnoreCase("dataModel")) {
				publication.setDataModel(Integer.parseInt(attributes.getValue(i)));
			}
			if (localName.equalsIgnoreCase("version")) {
				publication.setVersion(attributes.getValue(i));
			}
			if (localName.equalsIgnoreCase("build")) {
				publication.setBuild(attributes.getValue(i));
			}
		}
	}

	/**
	 * Starts a new page for the current orientation and sets id, number, size and the long-page
	 * flag; after an exception the page keeps what was set so far and is still judged at its end
	 * tag.
	 */
	private void parsePage(Attributes attributes) {
		TMLog.ed(this.getClass(), "parsePage");
		try {
			if (!addToPortrait) {
				landpage = new Page();
				landpage.setId(Integer.parseInt(attributes.getValue("id")));
				landpage.setNumber(attributes.getValue("number"));
				landpage.setWidth(width(attributes));
				landpage.setHeight(height(attributes));
				// long page detection
				double actualPageHeight = landpage.getHeight();
				// Landscape pages are compared with the layout height less a correction from
				// TMBuilder for this layout.
				int defaultPageHeight = height - TMBuilder.getXmlCorrection(width, height);

				boolean isLongPage = isLongPage(actualPageHeight, defaultPageHeight);
				landpage.setLongPage(isLongPage);
			} else {
				portpage = new Page();
				portpage.setId(Integer.parseInt(attributes.getValue("id")));
				portpage.setNumber(attributes.getValue("number"));
				portpage.setWidth(width(attributes));
				portpage.setHeight(height(attributes));
				// long page detection
				double actualPageHeight = portpage.getHeight();
				// Portrait pages are compared with width, the layout's longer side, since in
				// portrait the long side runs vertically.
				int defaultPageHeight = width;

				boolean isLongPage = isLongPage(actualPageHeight, defaultPageHeight);
				portpage.setLongPage(isLongPage);
			}
		} catch (Exception e) {
			TMLog.e(this.getClass(), "Error parsing a page", e);
		}
	}

	private boolean isLongPage(double actualPageHeight, int defaultPageHeight) {
		// Converted-PDF publications never have long pages; otherwise, with a default of 1024, a
		// height of 1026 is normal and 1026.5 is long.
		return (!publication.isConvertedPDFToPublication() && actualPageHeight > (defaultPageHeight + LONGPAGE_DETECTION_MARGIN));
	}

	/**
	 * Attribute names are lowercased before matching; page must parse as an int and article names
	 * a target. After an exception the partly filled link is still added if isValid accepts it.
	 */
	private void parsePagelinks(Attributes attributes) {
		TMLog.ed(this.getClass(), "parsePagelinks");
		pagelink = new Pagelink();
		try {
			pagelink.setX(x(attributes));
			pagelink.setY(y(attributes));
			pagelink.setW(width(attributes));
			pagelink.setH(height(attributes));

			for (int i = 0; i < attributes.getLength(); i++) {
				String localName = attributes.getLocalName(i).toLowerCase(Locale.ENGLISH);
				if (localName.equals("page")) {
					pagelink.setPageNumber(Integer.parseInt(attributes.getValue(i)));
				}
				if (localName.equals("article")) {
					pagelink.setArticleName(attributes.getValue(i));
				}
			}
		} catch (Exception e) {
			TMLog.e(this.getClass(), "Error parsing a pagelink", e);
		}

		if (pagelink.isValid()) {
			pagelinks.add(pagelink);
		}
	}

	/**
	 * Bounds and popup bounds pass through getEffectiveDimension, and booleans count only yes as
	 * true. An attribute that throws ends the loop, leaving later attributes unset.
	 */
	private void parseWeboverlay(Attributes attributes) {
		TMLog.ed(this.getClass(), "parseWeboverlay");
		weboverlay = new Weboverlay();
		try {
			weboverlay.setX(x(attributes));
			weboverlay.setY(y(attributes));
			weboverlay.setW(width(attributes));
			weboverlay.setH(height(attributes));

			for (int i = 0; i < attributes.getLength(); i++) {
				String localName = attributes.getLocalName(i).toLowerCase(Locale.ENGLISH);
				if (localName.equals("url")) {
					weboverlay.setUrl(parseUrl(attributes.getValue("url")));
				}
				if (localName.equals("xpopup")) {
					weboverlay.setPopupX(PublicationUtil.getEffectiveDimension(Double.parseDouble(attributes.getValue(i))));
				}
				if (localName.equals("ypopup")) {
					weboverlay.setPopupY(PublicationUtil.getEffectiveDimension(Double.parseDouble(attributes.getValue(i))));
				}
				if (localName.equals("wpopup")) {
					weboverlay.setPopupW(PublicationUtil.getEffectiveDimension(Double.parseDouble(attributes.getValue(i))));
				}
				if (localName.equals("hpopup")) {
					weboverlay.setPopupH(PublicationUtil.getEffectiveDimension(Double.parseDouble(attributes.getValue(i))));
				}
				// The constant names are lowercased to match the lowercased attribute name, which
				// makes the match case-insensitive.
				if (localName.equals("userInteractionAllowed".toLowerCase(Locale.ENGLISH))) {
					weboverlay.setUserInteractionAllowed(parseBoolean(attributes.getValue(i)));
				}
				if (localName.equals("scaleToFit".toLowerCase(Locale.ENGLISH))) {
					weboverlay.setScaleToFit(parseBoolean(attributes.getValue(i)));
				}
				if (localName.equals("showScrollbars".toLowerCase(Locale.ENGLISH))) {
					weboverlay.setShowScrollbars(parseBoolean(attributes.getValue(i)));
				}
				if (localName.equals("showLoadingIndicator".toLowerCase(Locale.ENGLISH))) {
					weboverlay.setShowLoadingIndicator(parseBoolean(attributes.getValue(i)));
				}
				if (localName.equals("backgroundColor".toLowerCase(Locale.ENGLISH))) {
					weboverlay.setBackgroundColor(attributes.getValue(i));
				}
				if (localName.equals("backgroundOpacity".toLowerCase(Locale.ENGLISH))) {
					weboverlay.setBackgroundOpacity(Double.parseDouble(attributes.getValue(i)));
				}
				if (localName.equals("analyticsName".toLowerCase(Locale.ENGLISH))) {
					weboverlay.setAnalyticsName(attributes.getValue(i));
				}
			}
		} catch (Exception e) {
			TMLog.e(this.getClass(), "Error when parsing a weboverlay element", e);
		}
		if (weboverlay.isValid(mContext))
			weboverlays.add(weboverlay);
	}

	/**
	 * The validity check sits inside the try, so a movie whose attributes throw is never added;
	 * the movie attribute holds the file.
	 */
	private void parseMovies(Attributes attributes) {
		TMLog.ed(this.getClass(), "parseMovies");
		movie = new Movie();
		try {
			movie.setX(x(attributes));
			movie.setY(y(attributes));
			movie.setW(width(attributes));
			movie.setH(height(attributes));

			for (int i = 0; i < attributes.getLength(); i++) {
				String localName = attributes.getLocalName(i).toLowerCase(Locale.ENGLISH);
				if (localName.equalsIgnoreCase("id")) {
					movie.setId(Integer.parseInt(attributes.getValue(i)));
				}
				if (localName.equalsIgnoreCase("movie")) {
					movie.setUrl(attributes.getValue(i));
				}
				if (localName.equalsIgnoreCase("auto")) {
					movie.setAutoplay(parseBoolean(attributes.getValue(i)));
				}
				if (localName.equalsIgnoreCase("controls")) {
					movie.setShowControls(parseBoolean(attributes.getValue(i)));
				}
				if (localName.equalsIgnoreCase("loop")) {
					movie.setLoop(parseBoolean(attributes.getValue(i)));
				}
				if (localName.equalsIgnoreCase("fullScreen".toLowerCase(Locale.ENGLISH))) {
					movie.setPlayFullscreen(parseBoolean(attributes.getValue(i)));
				}
				if (localName.equalsIgnoreCase("returnToPosterFrame".toLowerCase(Locale.ENGLISH))) {
					movie.setReturnToPosterFrame(parseBoolean(attributes.getValue(i)));
				}
				if (localName.equalsIgnoreCase("analyticsName".toLowerCase(Locale.ENGLISH))) {
					movie.setAnalyticsName(attributes.getValue(i));
				}
			}
			if (movie.isValid(mContext))
				movies.add(movie);
		} catch (Exception e) {
			TMLog.e(this.getClass(), "Error when parsing a movie element", e);
		}
	}

	/**
	 * Starts a fresh states list, which state elements fill until the multistate ends.
	 */
	private void parseMultistate(Attributes attributes) {
		TMLog.ed(this.getClass(), "parseMultistate");
		states = new ArrayList<State>();
		multistate = new Multistate();
		try {
			multistate.setId(Integer.parseInt(attributes.getValue("id")));
			multistate.setX(x(attributes));
			multistate.setY(y(attributes));
			multistate.setW(width(attributes));
			multistate.setH(height(attributes));

			for (int i = 0; i < attributes.getLength(); i++) {
				String localName = attributes.getLocalName(i).toLowerCase(Locale.ENGLISH);
				if (localName.equals("showscrollviewindicator".toLowerCase(Locale.ENGLISH))) {
					multistate.setShowScrollViewIndicator(parseBoolean(attributes.getValue(i)));
				}
				if (localName.equals("scrollviewindicatoropacity".toLowerCase(Locale.ENGLISH))) {
					multistate.setScrollViewIndicatorOpacity(Double.parseDouble(attributes.getValue(i)));
				}
				if (localName.equals("scrollViewIndicatorActiveColor".toLowerCase(Locale.ENGLISH))) {
					multistate.setScrollViewIndicatorActiveColor(attributes.getValue(i));
				}
				if (localName.equals("scrollViewIndicatorInactiveColor".toLowerCase(Locale.ENGLISH))) {
					multistate.setScrollViewIndicatorInactiveColor(attributes.getValue(i));
				}
				if (localName.equals("scrollViewIndicatorBackgroundColor".toLowerCase(Locale.ENGLISH))) {
					multistate.setScrollViewIndicatorBackgroundColor(attributes.getValue(i));
				}
				if (localName.equals("userInteractionAllowed".toLowerCase(Locale.ENGLISH))) {
					multistate.setUserInteractionAllowed(parseBoolean(attributes.getValue(i)));
				}
				if (localName.equals("showScrollBars".toLowerCase(Locale.ENGLISH))) {
					multistate.setShowScrollBars(parseBoolean(attributes.getValue(i)));
				}
				if (localName.equals("initialSlide".toLowerCase(Locale.ENGLISH))) {
					multistate.setInitialSlide(attributes.getValue(i));
				}
				if (localName.equals("transitionStyle".toLowerCase(Locale.ENGLISH))) {
					multistate.setTransitionStyle(attributes.getValue(i));
				}
				if (localName.equals("autoPlay".toLowerCase(Locale.ENGLISH))) {
					multistate.setAutoPlay(parseBoolean(attributes.getValue(i)));
				}
				if (localName.equals("delay".toLowerCase(Locale.ENGLISH))) {
					multistate.setDelay(Double.parseDouble(attributes.getValue(i)));
				}
				if (localName.equals("interval".toLowerCase(Locale.ENGLISH))) {
					multistate.setInterval(Double.parseDouble(attributes.getValue(i)));
				}
				if (localName.equals("tapPlayPause".toLowerCase(Locale.ENGLISH))) {
					multistate.setTapPlayPause(parseBoolean(attributes.getValue(i)));
				}
				if (localName.equals("loop".toLowerCase(Locale.ENGLISH))) {
					multistate.setLoop(parseBoolean(attributes.getValue(i)));
				}
				if (localName.equals("analyticsName".toLowerCase(Locale.ENGLISH))) {
					multistate.setAnalyticsName(attributes.getValue(i));
				}
				if (localName.equals("transitionDuration".toLowerCase(Locale.ENGLISH))) {
					// The default of 1000 applies only when the attribute is absent, which this
					// branch already rules out.
					multistate.setTransitionDuration(parseDoubleAttribute("transitionDuration", attributes, 1000));
				}
				if (localName.equals("allowFullScreen".toLowerCase(Locale.ENGLISH))) {
					// parseState sets this flag again for every state that follows.
					multistate.setShowFullscreen(parseBoolean(attributes.getValue(i)));
				}
			}
		} catch (Exception e) {
			TMLog.e(this.getClass(), "Error when parsing a multistate element", e);
		}
	}

	/**
	 * file and full become qualified filenames. Fullscreen on the enclosing multistate follows the
	 * last state parsed: a nonempty full turns it on, an empty one turns it off.
	 */
	private void parseState(Attributes attributes) {
		TMLog.ed(this.getClass(), "parseState");
		state = new State();
		// The flag starts true and is replaced by the validity result once all attributes parsed.
		// If parsing throws first, the state is left out when the element ends.
		addStateToStates = true;
		parsingState = true;
		try {
			for (int i = 0; i < attributes.getLength(); i++) {
				String localName = attributes.getLocalName(i).toLowerCase(Locale.ENGLISH);

				if (localName.equals("file")) {
					state.setFile(PublicationUtil.getQualifiedFilename(attributes.getValue(i)));
				} else if (localName.equals("name")) {
					state.setName(attributes.getValue(i));
				} else if (localName.equals("full")) {
					state.setFull(PublicationUtil.getQualifiedFilename(attributes.getValue(i)));
				}
			}
			multistate.setShowFullscreen(!state.getFull().equals(""));
			// Validity depends on whether the multistate is in fullscreen mode.
			addStateToStates = state.isValid(mContext, multistate.isShowFullscreen());
		} catch (Exception e) {
			addStateToStates = false;
			TMLog.e(this.getClass(), "Error when parsing a State element", e);
		}
	}

	/**
	 * Only url is read besides the bounds; the weblink joins the current weblinks list if isValid
	 * holds, even after an exception.
	 */
	private void parseWeblinks(Attributes attributes) {
		TMLog.ed(this.getClass(), "parseWeblinks");
		weblink = new Weblink();
		try {
			weblink.setX(x(attributes));
			weblink.setY(y(attributes));
			weblink.setW(width(attributes));
			weblink.setH(height(attributes));

			for (int i = 0; i < attributes.getLength(); i++) {
				// careful weblinks aren't just for state objects
				if (attributes.getLocalName(i).equalsIgnoreCase("url")) {
					weblink.setUrl(parseUrl(attributes.getValue(i)));
				}
			}
		} catch (Exception e) {
			TMLog.e(this.getClass(), "Error when parsing a weblink element", e);
		}
		if (weblink.isValid()) {
			weblinks.add(weblink);
		}
	}

	/**
	 * Attribute names match in any case; the viewer joins the current webviewers list only if
	 * isValid holds.
	 */
	private void parseWebviewers(Attributes attributes) {
		TMLog.ed(this.getClass(), "parseWebviewers");
		webview = new Webviewer();
		try {
			webview.setX(x(attributes));
			webview.setY(y(attributes));
			webview.setW(width(attributes));
			webview.setH(height(attributes));

			for (int i = 0; i < attributes.getLength(); i++) {
				String localName = attributes.getLocalName(i);
				if (localName.equalsIgnoreCase("url")) {
					webview.setUrl(parseUrl(attributes.getValue(i)));
				}
				if (localName.equalsIgnoreCase("userInteractionAllowed")) {
					webview.setUserInteractionAllowed(parseBoolean(attributes.getValue(i)));
				}
				if (localName.equalsIgnoreCase("transparent")) {
					webview.setTransparent(parseBoolean(attributes.getValue(i)));
				}
				if (localName.equalsIgnoreCase("scaleToFit")) {
					webview.setScaleToFit(parseBoolean(attributes.getValue(i)));
				}
				if (localName.equalsIgnoreCase("showScrollbars")) {
					webview.setShowScrollbars(parseBoolean(attributes.getValue(i)));
				}
				if (localName.equalsIgnoreCase("openLinksInline")) {
					webview.setOpenLinksInline(parseBoolean(attributes.getValue(i)));
				}
				if (localName.equalsIgnoreCase("showLoadingIndicator")) {
					webview.setShowLoadingIndicator(parseBoolean(attributes.getValue(i)));
				}
			}
		} catch (Exception e) {
			TMLog.e(this.getClass(), "Error when parsing a webviewer element", e);
		}
		if (webview.isValid(mContext)) {
			webviewers.add(webview);
		}
	}

	/**
	 * Sets parsingScrollable so that following containers attach to this scrollable; it is added
	 * at its start tag when valid, and content bounds are scaled like the outer bounds.
	 */
	private void parseScrollables(Attributes attributes) {
		TMLog.ed(this.getClass(), "parseScrollables");
		scrollable = new Scrollable();
		parsingScrollable = true;
		try {
			scrollable.setX(x(attributes));
			scrollable.setY(y(attributes));
			scrollable.setW(width(attributes));
			scrollable.setH(height(attributes));

			for (int i = 0; i < attributes.getLength(); i++) {
				String localName = attributes.getLocalName(i);
				if (localName.equalsIgnoreCase("file")) {
					scrollable.setFile(PublicationUtil.getQualifiedFilename(attributes.getValue(i)));
				}
				if (localName.equalsIgnoreCase("contentX")) {
					scrollable.setContentX(PublicationUtil.getEffectiveDimension(Double.parseDouble(attributes.getValue(i))));
				}
				if (localName.equalsIgnoreCase("contentY")) {
					scrollable.setContentY(PublicationUtil.getEffectiveDimension(Double.parseDouble(attributes.getValue(i))));
				}
				if (localName.equalsIgnoreCase("contentWidth")) {
					scrollable.setContentW(PublicationUtil.getEffectiveDimension(Double.parseDouble(attributes.getValue(i))));
				}
				if (localName.equalsIgnoreCase("contentHeight")) {
					scrollable.setContentH(PublicationUtil.getEffectiveDimension(Double.parseDouble(attributes.getValue(i))));
				}
				if (localName.equalsIgnoreCase("enablePaging")) {
					scrollable.setEnablePaging(parseBoolean(attributes.getValue(i)));
				}
				if (localName.equalsIgnoreCase("enableZooming")) {
					scrollable.setEnableZooming(parseBoolean(attributes.getValue(i)));
				}
				if (localName.equals("analyticsName".toLowerCase(Locale.ENGLISH))) {
					scrollable.setAnalyticsName(attributes.getValue(i));
				}
			}
		} catch (Exception e) {
			TMLog.e(this.getClass(), "Error when parsing a scrollable element", e);
		}

		if (scrollable.isValid(mContext)) {
			scrollables.add(scrollable);
		}
	}

	/**
	 * Maps a slideshow onto a Multistate: id is 0 when absent, indicator opacity and colors have
	 * defaults, initialSlide is empty when absent, and playback is fixed to no autoplay, no
	 * transition, a 1.0 interval, no delay, no tap toggle and no loop.
	 */
	private void parseSlideshow(Attributes attributes) {
		TMLog.ed(this.getClass(), "parseSlideshow");
		states = new ArrayList<State>();
		multistate = new Multistate();
		try {
			multistate.setId(parseIntAttribute("id", attributes));
			multistate.setX(x(attributes));
			multistate.setY(y(attributes));
			multistate.setW(width(attributes));
			multistate.setH(height(attributes));
			multistate.setScrollViewIndicatorOpacity(parseDoubleAttribute("scrollViewIndicatorOpacity", attributes, 0.5));
			multistate.setScrollViewIndicatorActiveColor(parseStringAttribute("scrollViewIndicatorActiveColor", attributes, "FFFFFF"));
			multistate.setScrollViewIndicatorInactiveColor(parseStringAttribute("scrollViewIndicatorInactiveColor", attributes, "AAAAAA"));
			multistate.setScrollViewIndicatorBackgroundColor(parseStringAttribute("scrollViewIndicatorBackgroundColor", attributes, "000000"));
			multistate.setInitialSlide(parseStringAttribute("initialSlide", attributes));
			// showScrollViewIndicator is false when absent, while userInteractionAllowed and
			// showScrollBars keep Multistate's own values when absent.
			if (parseBooleanAttribute("showScrollViewIndicator", attributes)) {
				multistate.setShowScrollViewIndicator(parseBoolean("showScrollViewIndicator", attributes));
			} else {
				multistate.setShowScrollViewIndicator(false);
			}
			if (parseBooleanAttribute("userInteractionAllowed", attributes)) {
				multistate.setUserInteractionAllowed(parseBoolean("userInteractionAllowed", attributes));
			}
			if (parseBooleanAttribute("showScrollBars", attributes)) {
				multistate.setShowScrollBars(parseBoolean("showScrollBars", attributes));
			}
			multistate.setAutoPlay(false);
			multistate.setTransitionStyle("none");
			multistate.setInterval(1.0);
			multistate.setDelay(0);
			multistate.setTapPlayPause(false);
			multistate.setLoop(false);
		} catch (Exception e) {
			TMLog.e(this.getClass(), "Error when parsing a slideshow element", e);
		}
	}

	/**
	 * Outside a button the action reads its own bounds; inside one it takes the button's bounds
	 * after parsing and joins the button instead of the actions list. movie and sound must parse
	 * as numbers.
	 */
	private void parseAction(Attributes attributes) {
		TMLog.ed(this.getClass(), "parseAction");
		action = new Action();
		try {
			if (!parsingButtons) {
				action.setX(x(attributes));
				action.setY(y(attributes));
				action.setW(width(attributes));
				action.setH(height(attributes));
			}
			for (int i = 0; i < attributes.getLength(); i++) {
				String localName = attributes.getLocalName(i);
				if (localName.equalsIgnoreCase("action")) {
					action.setActionWidget(attributes.getValue(i));
				}
				if (localName.equalsIgnoreCase("option")) {
					action.setOption(attributes.getValue(i));
				}
				if (localName.equalsIgnoreCase("slideshow")) {
					action.setSlideshow(attributes.getValue(i));
				}
				if (localName.equalsIgnoreCase("slide")) {
					action.setSlide(attributes.getValue(i));
				}
				if (localName.equalsIgnoreCase("movie")) {
					action.setMovie(Double.parseDouble(attributes.getValue(i)));
				}
				if (localName.equalsIgnoreCase("loop")) {
					action.setLoop(parseBoolean(attributes.getValue(i)));
				}
				if (localName.equalsIgnoreCase("sound")) {
					action.setSound(Double.parseDouble(attributes.getValue(i)));
				}
				if (localName.equalsIgnoreCase("article")) {
					action.setArticle(attributes.getValue(i));
				}
				if (localName.equalsIgnoreCase("page")) {
					action.setPage(attributes.getValue(i));
				}
				if (localName.equalsIgnoreCase("url")) {
					action.setUrl(attributes.getValue(i));
				}
			}
		} catch (Exception e) {
			TMLog.e(this.getClass(), "Error when parsing a action element", e);
		}
		if (parsingButtons)
			action.copyDimensionsFromButton(button);
		if (action.isValid(mContext)) {
			if (parsingButtons)
				button.addAction(action);
			else
				actions.add(action);
		}
	}

	/**
	 * id must parse as an int; the movie attribute holds the file. Duplicates found by isUnique
	 * are dropped.
	 */
	private void parseSound(Attributes attributes) {
		TMLog.ed(this.getClass(), "parseSound");
		sound = new Sound();
		try {
			sound.setId(Integer.parseInt(attributes.getValue("id")));
			sound.setX(x(attributes));
			sound.setY(y(attributes));
			sound.setW(width(attributes));
			sound.setH(height(attributes));

			for (int i = 0; i < attributes.getLength(); i++) {
				String localName = attributes.getLocalName(i);
				if (localName.equalsIgnoreCase("auto")) {
					sound.setAuto(parseBoolean(attributes.getValue(i)));
				}
				if (localName.equalsIgnoreCase("loop")) {
					sound.setLoop(parseBoolean(attributes.getValue(i)));
				}
				if (localName.equalsIgnoreCase("movie")) {
					sound.setUrl(attributes.getValue(i));
				}
				if (localName.equals("analyticsName".toLowerCase(Locale.ENGLISH))) {
					sound.setAnalyticsName(attributes.getValue(i));
				}
			}
		} catch (Exception e) {
			TMLog.e(this.getClass(), "Error when parsing a sound element", e);
		}

		if (sound.isValid(mContext) && isUnique(sounds, sound))
			sounds.add(sound);
	}

	/**
	 * Two sounds match when their URLs are equal ignoring case and x and y are exactly equal; size
	 * is not compared, and the scan stops at the first match.
	 */
	private boolean isUnique(ArrayList<Sound> sounds, Sound testSound) {
		boolean verdict = true;
		for (Sound innerSound : sounds) {
			if (innerSound.getUrl().equalsIgnoreCase(testSound.getUrl()) && innerSound.getX() == testSound.getX() && innerSound.getY() == testSound.getY()) {
				verdict = false;
				break;
			}
		}
		return verdict;
	}

	/**
	 * Bounds are truncated to int after scaling, so 10.7 becomes 10.
	 */
	private void parseImageSequence(Attributes attributes) {
		TMLog.ed(this.getClass(), "parseImageSequence");
		imagesequence = new ImageSequence();
		try {
			imagesequence.setX((int) x(attributes));
			imagesequence.setY((int) y(attributes));
			imagesequence.setW((int) width(attributes));
			imagesequence.setH((int) height(attributes));

			for (int i = 0; i < attributes.getLength(); i++) {
				String localName = attributes.getLocalName(i);
				if (localName.equalsIgnoreCase("basepath")) {
					imagesequence.setBasepath(attributes.getValue(i));
				}
				if (localName.equalsIgnoreCase("format")) {
					imagesequence.setFormat(attributes.getValue(i));
				}
				if (localName.equalsIgnoreCase("count")) {
					imagesequence.setCount(Integer.parseInt(attributes.getValue(i)));
				}
				if (localName.equalsIgnoreCase("reverse")) {
					imagesequence.setReverse(parseBoolean(attributes.getValue(i)));
				}
				if (localName.equals("analyticsName".toLowerCase(Locale.ENGLISH))) {
					imagesequence.setAnalyticsName(attributes.getValue(i));
				}
			}
		} catch (Exception e) {
			TMLog.e(this.getClass(), "Error when parsing a imagesequence element", e);
		}

		if (imagesequence.isValid(mContext))
			sequences.add(imagesequence);
	}

	/**
	 * Sets parsingButtons so that following actions attach to this button; normal is stored as
	 * given and click as a qualified filename. The button is added at its start tag if valid, and
	 * later actions still reach the same object.
	 */
	private void parseButtons(Attributes attributes) {
		TMLog.ed(this.getClass(), "parseButtons");
		button = new TMButton();
		parsingButtons = true;
		try {
			button.setX(x(attributes));
			button.setY(y(attributes));
			button.setW(width(attributes));
			button.setH(height(attributes));

			for (int i = 0; i < attributes.getLength(); i++) {
				String localName = attributes.getLocalName(i);
				if (localName.equalsIgnoreCase("normal")) {
					button.setNormal(attributes.getValue(i));
				}
				if (localName.equalsIgnoreCase("click")) {
					button.setClick(PublicationUtil.getQualifiedFilename(attributes.getValue(i)));
				}
			}
		} catch (Exception e) {
			TMLog.e(this.getClass(), "Error when parsing a button element", e);
		}
		if (button.isValid(mContext))
			buttons.add(button);
	}

	/**
	 * Returns the page for the given orientation flag; callers pass addToPortrait.
	 */
	private Page getLandOrPortrait(boolean portrait) {
		if (portrait) {
			return portpage;
		} else {
			return landpage;
		}
	}

	/**
	 * Only yes in any case is true; a missing attribute throws NullPointerException from
	 * toLowerCase on null.
	 */
	private boolean parseBoolean(String at, Attributes attributes) {
		String value = attributes.getValue(at).toLowerCase(Locale.ENGLISH);
		return (value.equals("yes"));
	}

	/**
	 * Same rule for a value already read; a null value throws NullPointerException, which the
	 * callers' catch blocks log.
	 */
	private boolean parseBoolean(String value) {
		value = value.toLowerCase(Locale.ENGLISH);
		return (value.equals("yes"));
	}

	private String parseUrl(String url) {
		TMLog.ed(this.getClass(), "parseUrl");
		// an empty url stays empty, so the element's isValid drops it
		if (url.isEmpty() || url.startsWith("goto_") || url.startsWith("go_to_") || Uri.parse(url).getScheme() != null) {
			return url;
		} else {
			return "http://" + url;
		}
	}
	
	private double width(Attributes a) {
		// Accepts width or w, scaled by getEffectiveDimension; height, x and y below follow the
		// same pattern.
		return PublicationUtil.getEffectiveDimension(caseCheck("width", "w", a));
	}

	private double height(Attributes a) {
		return PublicationUtil.getEffectiveDimension(caseCheck("height", "h", a));
	}

	private double x(Attributes a) {
		return PublicationUtil.getEffectiveDimension(caseCheck("x", "X", a));
	}

	private double y(Attributes a) {
		return PublicationUtil.getEffectiveDimension(caseCheck("y", "Y", a));
	}

	/**
	 * Prefers the first name and falls back to the second; if both are missing,
	 * Double.parseDouble(null) throws NullPointerException, which the callers' catch blocks log.
	 */
	private double caseCheck(String one, String two, Attributes a) {
		if (a.getValue(one) == null) {
			return Double.parseDouble(a.getValue(two));
		} else {
			return Double.parseDouble(a.getValue(one));
		}
	}

	/**
	 * Returns an empty string when the attribute is absent.
	 */
	private String parseStringAttribute(String at, Attributes attributes) {
		if (attributes.getValue(at) == null) {
			return "";
		} else {
			return attributes.getValue(at);
		}
	}

	/**
	 * Returns the given default only when the attribute is absent; an empty value is returned as
	 * is.
	 */
	private String parseStringAttribute(String at, Attributes attributes, String defaultvalue) {
		if (attributes.getValue(at) != null) {
			return attributes.getValue(at);
		} else {
			return defaultvalue;
		}
	}

	/**
	 * Returns true when the attribute is present, whatever its value; parseBoolean reads the value
	 * itself.
	 */
	private boolean parseBooleanAttribute(String at, Attributes attributes) {
		return (!(attributes.getValue(at) == null));
	}

	/**
	 * Returns 0 when the attribute is absent; a value that is not an integer throws
	 * NumberFormatException.
	 */
	private int parseIntAttribute(String at, Attributes attributes) {
		TMLog.ed(this.getClass(), "parseIntAttribute");
		if (attributes.getValue(at) == null) {
			return 0;
		} else {
			return Integer.parseInt(attributes.getValue(at));
		}
	}

	/**
	 * Returns the default only when the attribute is absent; a value that is not a number throws
	 * NumberFormatException.
	 */
	private double parseDoubleAttribute(String at, Attributes attributes, double defaultvalue) {
		if (attributes.getValue(at) != null) {
			return Double.parseDouble(attributes.getValue(at));
		} else {
			return defaultvalue;
		}
	}
}
