package com.allalin.androidreader.topbar;

import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.allalin.androidreader.R;
import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.UIBase.UIBackgroundMusic;
import com.allalin.androidreader.core.ArticleScrollview;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.JsonArticle;
import com.allalin.androidreader.model.JsonOrientationPage;
import com.allalin.androidreader.model.TocElement;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * The reader's top bar: a row with the contents, bookmarks, search, music and bookmark-this-page
 * controls, and below it one list that shows the table of contents, search hits or bookmarks.
 * It adds itself to the activity's root and starts hidden.
 */
public class UITopbar implements TOCAdapter.TocListener, View.OnClickListener, TextView.OnEditorActionListener
{
	public static boolean jsonFound = false;

	private TwixlReaderAndroidActivity mActivity;
	private LinearLayout mLayout;
	private View mContentsButton;
	private EditText mSearchField;
	private ImageButton mMusicButton;
	private ImageButton mBookmarkButton;
	private ListView mList;

	private ArrayList<JsonArticle> mArticles = new ArrayList<JsonArticle>();
	private BookmarkHandler mBookmarkHandler;
	private boolean mShowingBookmarks;

	public UITopbar(TwixlReaderAndroidActivity activity)
	{
		TMLog.ed(getClass(), "UITopbar");
		mActivity = activity;
		mBookmarkHandler = new BookmarkHandler(activity);

		// the parser leaves the flag alone when there is no file
		jsonFound = false;
		ArrayList<JsonArticle> articles = new JsonParser().parse();
		if (articles != null)
		{
			if (TwixlReaderAndroidActivity.publicationsettings.isHorizontalOnly())
				articles = JsonHelper.convertToHorizontalOnly(articles);
			mArticles = articles;
			// Rows and bookmarks name an article by its position in this list.
			for (int i = 0; i < mArticles.size(); i++) mArticles.get(i).setArticleNumber(i);
		}

		mLayout = (LinearLayout) LayoutInflater.from(activity).inflate(R.layout.topbar, null);
		mContentsButton = mLayout.findViewById(R.id.bTopbarContents);
		mSearchField = (EditText) mLayout.findViewById(R.id.etTopbarSearch);
		mMusicButton = (ImageButton) mLayout.findViewById(R.id.ibTopbarMusic);
		mBookmarkButton = (ImageButton) mLayout.findViewById(R.id.ibTopbarBookmark);
		mList = (ListView) mLayout.findViewById(R.id.lvTopbarList);

		// Without a json file there is nothing to list or search.
		mContentsButton.setVisibility(jsonFound ? View.VISIBLE : View.GONE);
		mSearchField.setVisibility(jsonFound ? View.VISIBLE : View.INVISIBLE);
		mContentsButton.setOnClickListener(this);
		mLayout.findViewById(R.id.bTopbarBookmarks).setOnClickListener(this);
		mMusicButton.setOnClickListener(this);
		mBookmarkButton.setOnClickListener(this);
		mSearchField.setOnEditorActionListener(this);

		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		TwixlReaderAndroidActivity.root.addView(mLayout, lp);
	}

	/**
	 * The bar's height in px; the embedded web viewer leaves this much room above its page.
	 */
	public static int getHeight(Context context)
	{
		TMLog.ed(UITopbar.class, "getHeight");
		return context.getResources().getDimensionPixelSize(R.dimen.toolbar_height);
	}

	public void show()
	{
		TMLog.ed(getClass(), "show");
		mLayout.setVisibility(View.VISIBLE);
		mLayout.bringToFront();
		showIsBookmarked();
	}

	public void hideEverything()
	{
		TMLog.ed(getClass(), "hideEverything");
		mList.setVisibility(View.GONE);
		mLayout.setVisibility(View.GONE);
	}

	public void toggle()
	{
		TMLog.ed(getClass(), "toggle");
		if (mLayout.getVisibility() == View.VISIBLE)
			hideEverything();
		else
			show();
	}

	public void showContents()
	{
		TMLog.ed(getClass(), "showContents");
		show();
		showList(new TOCAdapter(mActivity, mArticles, this, mBookmarkHandler), false);
	}

	/**
	 * Lists the pages whose text holds the term, case-insensitively. A null or empty term lists
	 * the whole table of contents.
	 */
	public void showSearch(String term)
	{
		TMLog.ed(getClass(), "showSearch");
		if (term == null) term = "";
		if (!mSearchField.getText().toString().equals(term)) mSearchField.setText(term);
		show();
		TOCAdapter adapter = new TOCAdapter(mActivity, mArticles, this, mBookmarkHandler);
		showList(adapter, false);
		adapter.filter(term);
	}

	/**
	 * Lists the bookmarks of this publication that match a page of the table of contents.
	 */
	public void showBookmarks()
	{
		TMLog.ed(getClass(), "showBookmarks");
		ArrayList<TocElement> elements = new ArrayList<TocElement>();
		for (int i = 0; i < mBookmarkHandler.mBookmarks.length(); i++)
		{
			JSONObject bookmark = mBookmarkHandler.mBookmarks.optJSONObject(i);
			if (bookmark == null) continue;
			TocElement element = findElement(bookmark.optInt("article", -1), bookmark.optInt("page", -1));
			if (element != null) elements.add(element);
		}
		show();
		showList(new TOCAdapter(mActivity, elements, this, mBookmarkHandler, true), true);
	}

	/**
	 * The row for a bookmarked page, or null when the table of contents has no such page. Article
	 * numbers are positions in the list of json articles.
	 */
	private TocElement findElement(int articleNumber, int pageNumber)
	{
		TMLog.ed(getClass(), "findElement");
		if (articleNumber < 0 || articleNumber >= mArticles.size()) return null;
		JsonArticle article = mArticles.get(articleNumber);
		for (JsonOrientationPage page : article.getPages().getDetailPages())
		{
			if (page.getPageNumber() == pageNumber) return new TocElement(page, article);
		}
		return null;
	}

	public void showIsBookmarked()
	{
		TMLog.ed(getClass(), "showIsBookmarked");
		boolean bookmarked = mBookmarkHandler.isBookmark(ReaderApplication.currentArticle, ReaderApplication.getCurrentPagePosition());
		mBookmarkButton.setImageResource(bookmarked ? R.drawable.topbar_bookmark : R.drawable.topbar_unchecked_bookmark);
	}

	/**
	 * "bg_music_pause" or "bg_music_play" shows the button with that drawable; "" hides it.
	 */
	public void setBackgroundMediaButton(String name)
	{
		TMLog.ed(getClass(), "setBackgroundMediaButton");
		if (name == null || name.isEmpty())
		{
			mMusicButton.setVisibility(View.GONE);
			return;
		}
		mMusicButton.setImageResource(mActivity.getResources().getIdentifier(name, "drawable", mActivity.getPackageName()));
		mMusicButton.setVisibility(View.VISIBLE);
	}

	private void showList(TOCAdapter adapter, boolean bookmarks)
	{
		TMLog.ed(getClass(), "showList");
		mShowingBookmarks = bookmarks;
		mList.setAdapter(adapter);
		mList.setVisibility(View.VISIBLE);
	}

	private void toggleBookmark()
	{
		TMLog.ed(getClass(), "toggleBookmark");
		int article = ReaderApplication.currentArticle;
		int page = ReaderApplication.getCurrentPagePosition();
		if (mBookmarkHandler.isBookmark(article, page))
			mBookmarkHandler.removeBookmark(article, page);
		else
			mBookmarkHandler.addBookmark(article, page);
		showIsBookmarked();
	}

	@Override
	public void onClick(View v)
	{
		TMLog.ed(getClass(), "onClick");
		boolean listShown = mList.getVisibility() == View.VISIBLE;
		int id = v.getId();
		if (id == R.id.bTopbarContents)
		{
			// A second press closes the list.
			if (listShown && !mShowingBookmarks) mList.setVisibility(View.GONE);
			else showContents();
		}
		else if (id == R.id.bTopbarBookmarks)
		{
			if (listShown && mShowingBookmarks) mList.setVisibility(View.GONE);
			else showBookmarks();
		}
		else if (id == R.id.ibTopbarMusic)
		{
			UIBackgroundMusic.mediaButtonClicked();
		}
		else if (id == R.id.ibTopbarBookmark)
		{
			toggleBookmark();
		}
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
	{
		TMLog.ed(getClass(), "onEditorAction");
		showSearch(v.getText().toString());
		return true;
	}

	/**
	 * Goes to the chosen article and page; a whole-article row (page -1) opens its first page.
	 */
	@Override
	public void onJsonArticleSelected(TocElement aElement)
	{
		TMLog.ed(getClass(), "onJsonArticleSelected");
		int article = aElement.getArticleNumber();
		int page = Math.max(aElement.getPageNumber(), 0);
		hideEverything();
		if (article < 0 || article >= TwixlReaderAndroidActivity.views.size()) return;

		ReaderApplication.articlemap.put(article, page);
		if (article != ReaderApplication.currentArticle)
		{
			// the activity shows the stored page of the article it changes to
			mActivity.myPager.setCurrentItem(article, false);
			return;
		}
		ScrollView view = TwixlReaderAndroidActivity.views.get(article);
		view.scrollTo(0, (int) (page * ReaderApplication.height));
		if (view instanceof ArticleScrollview) ((ArticleScrollview) view).onPageChanged(page);
	}
}
