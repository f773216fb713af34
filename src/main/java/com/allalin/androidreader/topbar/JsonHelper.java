/*
 * Helpers that read org.json values and reshape parsed articles. The instance getters return a
 * fallback value instead of throwing when a key is absent or its value cannot be converted. The
 * static methods rebuild a JSONArray without one element and turn an array into a list of its
 * object entries. They also split every article into one single-page article per page, keeping
 * landscape, portrait or both page sets as the publication settings say.
 */
package com.allalin.androidreader.topbar;

import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.JsonArticle;
import com.allalin.androidreader.model.JsonOrientationPage;
import com.allalin.androidreader.model.JsonPage;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonHelper
{

  public String getString(JSONObject obj, String key)
  {
    // An absent key or a failed conversion gives the empty string.
    String s = "";
        try
        {
            if(obj.has( key )){
            s = obj.getString(key);
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        return s;
    }

  public int getInt(JSONObject obj, String key)
  {
    // An absent key or a failed conversion gives 0, so callers cannot tell a missing value from a
    // real zero.
    int i = 0;
        try
        {
            if(obj.has( key )){
            i = obj.getInt(key);
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        return i;
    }

  /**
   * A conversion failure is swallowed without logging, and defaultValue is returned.
   */
  public boolean getBool(JSONObject obj, String key, boolean defaultValue)
  {
    boolean b= defaultValue;
        try
        {
            if(obj.has( key )){
            b = obj.getBoolean(key);
            }
        }
        catch (JSONException e)
        {
        }
        return b;
    }

  public static JSONArray remove(int idx, JSONArray from)
  {
    // Entries that are not objects are dropped first, so idx counts only object entries, and an
    // idx outside that list throws IndexOutOfBoundsException. Example: removing 1 from
    // [{a},{b},{c}] gives [{a},{c}].
    List<JSONObject> objs = asList(from);
    objs.remove(idx);

    // The array passed in is not modified; callers must use the returned one.
    JSONArray ja = new JSONArray();
    for (JSONObject obj : objs)
    {
      ja.put(obj);
    }

    return ja;
  }

  public static List<JSONObject> asList(JSONArray ja)
  {
    int len = ja.length();
    ArrayList<JSONObject> result = new ArrayList<JSONObject>(len);
    for (int i = 0; i < len; i++)
    {
      // optJSONObject gives null for a non-object entry instead of throwing, which is how such
      // entries are skipped.
      final JSONObject obj = ja.optJSONObject(i);
      if (obj != null)
      {
        result.add(obj);
      }
    }
    return result;
  }
  
  public static ArrayList<JsonArticle> convertToHorizontalOnly(ArrayList<JsonArticle> allJsonArticles)
  {
    TMLog.ed(JsonHelper.class, "convertToHorizontalOnly");
    // The output size is the sum of all page counts; for example, an article with three pages
    // yields three articles numbered 0, 1 and 2.
    ArrayList<JsonArticle> horizontalOnlyArticles = new ArrayList<JsonArticle>();
    
    String orientation = TwixlReaderAndroidActivity.publicationsettings.getBothOrientations();
    
    for (JsonArticle jsonArticle : allJsonArticles)
    {
      for (int i = 0; i < jsonArticle.getPageCount(); i++)
      {
        JsonArticle convertedArticle = new JsonArticle();
        convertedArticle.setAuthor(jsonArticle.getAuthor());
        convertedArticle.setDescription(jsonArticle.getDescription());
        // Only the first slice of each source article appears in the scrubber.
        convertedArticle.setShowInScrubber(i == 0 ? true : false);
        convertedArticle.setName(jsonArticle.getName());
        // The new article number is the page index inside the source article, not a running index
        // across articles.
        convertedArticle.setArticleNumber(i);
        
        //land pages!
        if (orientation.equals("both") || orientation.equals("landscape"))
        {
            // Relies on the landscape set holding at least getPageCount() pages.
            JsonOrientationPage landPage = jsonArticle.getLand_Pages().get(i);
            String landscapeArticleTitle = jsonArticle.getLand_Pages().getTitle();
            String landscapeArticleTagline = jsonArticle.getLand_Pages().getTagline();
            
            // A non-empty title or tagline on the article itself overrides the one stored on the
            // orientation set.
            landscapeArticleTitle = jsonArticle.getTitle().isEmpty() ? landscapeArticleTitle : jsonArticle.getTitle();
            landscapeArticleTagline = jsonArticle.getTagLine().isEmpty() ? landscapeArticleTagline : jsonArticle.getTagLine();
            // Each slice holds a single page, so its page number becomes 0.
            landPage.setPageNumber(0);
            convertedArticle.setLandPages(new JsonPage(landPage, landscapeArticleTitle, landscapeArticleTagline, jsonArticle.getArticleUrlString()));
        }
        	//portrait pages!
        if (orientation.equals("both") || orientation.equals("portrait"))
        {
        	JsonOrientationPage portPage = jsonArticle.getPort_Pages().get(i);
        	String portraitArticleTitle = jsonArticle.getPort_Pages().getTitle();
        	String portraitArticleTagline = jsonArticle.getPort_Pages().getTagline();
        	
        	portraitArticleTitle = jsonArticle.getTitle().isEmpty() ? portraitArticleTitle : jsonArticle.getTitle();
        	portraitArticleTagline = jsonArticle.getTagLine().isEmpty() ? portraitArticleTagline : jsonArticle.getTagLine();
        	portPage.setPageNumber(0);
        	convertedArticle.setPortPages(new JsonPage(portPage, portraitArticleTitle, portraitArticleTagline, jsonArticle.getArticleUrlString()));        	
        }
      
        // When the setting names only the other orientation, the slice carries no pages for this
        // one.
        horizontalOnlyArticles.add(convertedArticle);
      }
    }
    
    return horizontalOnlyArticles;
  }


}
