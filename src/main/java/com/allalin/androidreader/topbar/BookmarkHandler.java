/*
 * Keeps a per-publication list of bookmarks in memory as a JSON array and mirrors it as one JSON
 * string in a private SharedPreferences file. Each bookmark is an article number plus a page
 * number. The constructor loads the stored string once, and each add or remove changes the array
 * and then rewrites the whole string. Lookups scan the array linearly and compare both numbers.
 * The preference key is built from the package name and ReaderApplication.subPath, so each sub
 * path keeps its own list in the same file.
 */
package com.allalin.androidreader.topbar;

import android.content.Context;
import android.content.SharedPreferences;

import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.extra.TMLog;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookmarkHandler
{

  /**
   * Entries are objects with integer "article" and "page" keys, kept in the order they were added;
   * addBookmark does not look for an existing entry first.
   */
  JSONArray                       mBookmarks = new JSONArray();
  private Context                 mContext;
  public static final String      DB_NAME    = "PublicationDb";
  private SharedPreferences       settings;

  /**
   * When set, the next load empties the stored string for the current key and resets the flag, so
   * the handler starts from an empty list.
   */
  static public boolean                  update_found = false;

  public BookmarkHandler(Context c)
  {
    mContext = c;
    initJsonDb();
  }

  private void initJsonDb()
  {
    TMLog.ed(getClass(), "initJsonDb");
    settings = mContext.getSharedPreferences(DB_NAME, Context.MODE_PRIVATE);
    try
    {
      parseBookmarks();
    }
    catch (JSONException e)
    {
      e.printStackTrace();
    }
  }

  private void parseBookmarks() throws JSONException
  {
    TMLog.ed(getClass(), "parseBookmarks");
    if(update_found){
      update_found = false;
      clearBookmarks();
    }
    // A missing key and a stored empty string both leave mBookmarks as the empty array it was
    // created with.
    String saved_bookmarks = settings.getString(getTablename(), "");
    if (saved_bookmarks != null && !saved_bookmarks.isEmpty())
      mBookmarks = new JSONArray(saved_bookmarks);
  }

  public void addBookmark(int articleId, int current_page)
  {
    TMLog.ed(getClass(), "addBookmark");
    try
    {
      JSONObject bookmark = new JSONObject();
      bookmark.put("article", articleId);
      bookmark.put("page", current_page);
      mBookmarks.put(bookmark);
    }
    catch (JSONException e)
    {
      e.printStackTrace();
    }
    // Runs even when building the entry failed, so the stored string always reflects the current
    // array.
    saveToDb();
  }

  public void removeBookmark(int articleId, int current_page)
  {
    TMLog.ed(getClass(), "removeBookmark");
    int index = findBookmark(articleId, current_page);

    if (index != -1)
    {
      // JsonHelper.remove returns a new array, so the field must be reassigned.
      mBookmarks = JsonHelper.remove(index, mBookmarks);
    }
    // The array is rewritten to storage even when no matching entry was found.
    saveToDb();
  }

  public boolean isBookmark(int articleId, int current_page)
  {
    TMLog.ed(getClass(), "isBookmark");
    return (findBookmark(articleId, current_page) != -1);
  }

  private int findBookmark(int article, int page)
  {
    TMLog.ed(getClass(), "findBookmark");
    try
    {
      // Builds a probe shaped like a stored entry so jsonObjectMatch can compare it; the result is
      // the index of the first match, or -1.
      JSONObject bookmark = new JSONObject();
      bookmark.put("article", article);
      bookmark.put("page", page);
      for (int i = 0; i < mBookmarks.length(); i++)
      {
        JSONObject bookmark_object = (JSONObject) mBookmarks.get(i);
        if (jsonObjectMatch(bookmark, bookmark_object) == true)
          return i;
      }
    }
    catch (JSONException e)
    {
      e.printStackTrace();
      return -1;
    }
    return -1;
  }

  private boolean jsonObjectMatch(JSONObject bookmark, JSONObject currentPage) 
  {
    TMLog.ed(getClass(), "jsonObjectMatch");
    try
    {
      int bookmark_article = bookmark.getInt("article");
      int bookmark_page = bookmark.getInt("page");
      int currentPage_article = currentPage.getInt("article");
      int currentPage_page = currentPage.getInt("page");

      // A stored entry that lacks either key throws inside getInt and counts as no match.
      return (bookmark_article == currentPage_article && bookmark_page == currentPage_page);
    }
    catch (JSONException e)
    {
      e.printStackTrace();
      return false;
    }
  }

  private void saveToDb()
  {
    TMLog.ed(getClass(), "saveToDb");
    SharedPreferences.Editor editor = settings.edit(); 
    editor.putString(getTablename(), mBookmarks.toString());
    // commit writes synchronously before returning; its success result is ignored here.
    editor.commit();
  }

  private String getTablename()
  {
    TMLog.ed(getClass(), "getTablename");
    // Example: a package name "p" and a subPath "s" give the key "p/s", because File.separator is
    // "/" on Android.
    return mContext.getPackageName() + File.separator + ReaderApplication.subPath;
  }

  public boolean clearBookmarks()
  {
    TMLog.ed(getClass(), "clearBookmarks");
	  // Only the stored string is emptied; mBookmarks in memory is left unchanged.
	  SharedPreferences.Editor editor = mContext.getSharedPreferences(DB_NAME, Context.MODE_PRIVATE).edit(); 
    editor.putString(getTablename(), "");
    return editor.commit();
  }
  
}
