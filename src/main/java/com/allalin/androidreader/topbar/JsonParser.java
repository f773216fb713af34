/*
 * Loads the publication's table-of-contents JSON and turns it into JsonArticle objects. parse
 * chooses the source: bundled assets under "magazine/" for magazine apps, and otherwise a file
 * found through FileLocator. It reads the text and parses a top-level JSONArray. It then walks
 * each article, the article's optional landscape and portrait sections, and each section's page
 * list. The outcome is also reported through the static UITopbar.jsonFound flag, and null is
 * returned when the file is absent or parsing the whole text fails.
 */
package com.allalin.androidreader.topbar;

import android.content.res.AssetManager;

import com.allalin.androidreader.FileLocator;
import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.JsonArticle;
import com.allalin.androidreader.model.JsonOrientationPage;
import com.allalin.androidreader.model.JsonPage;
import com.allalin.androidreader.model.Publication;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonParser
{
	public final String TAG = JsonParser.class.getName();
	
	JsonHelper jsonHelper;
	
	public JsonParser() {
	}

	public ArrayList<JsonArticle> parse()
	{
		TMLog.ed(getClass(), "parse");
		// Created here because the parse helpers below read this field; calling them before parse
		// would find it null.
		jsonHelper = new JsonHelper();
		
		InputStream is;
		try
		{
		    String json_filename = getJsonFilename();
			if (ReaderApplication.appType == Publication.Type.magazine) {
				
				AssetManager assetManager = ReaderApplication.getAppContext().getAssets();
				try {
				    is = assetManager.open("magazine/"+json_filename);
				} catch (IOException e) {
					// A missing asset returns null without changing UITopbar.jsonFound.
					return null;
				}
			}else{
				   
			  File json_file = FileLocator.getPathForUrl(json_filename);
			  // A missing file also returns null and leaves the flag as it was.
			  if(json_file == null || !json_file.exists()){
			    return null;
			  }
      
          is = new FileInputStream(FileLocator.getPathForUrl(json_filename));
        }
				
            // The text is decoded as UTF-8, and each line gets its newline back, which the JSON
            // parser treats as whitespace.
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"), 8);
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
            is.close();
           JSONArray allArticlesJson = new JSONArray(sb.toString());
           // Set once the whole text has parsed as an array; errors in single articles further on
           // do not reset it.
           UITopbar.jsonFound = true;
           return parsePublicationJson(allArticlesJson);
           
		}
		catch (Exception e)
		{
			// Any failure here, whether I/O, decoding or a top level that is not an array, clears
			// the flag and leads to null.
			UITopbar.jsonFound = false;
			TMLog.e(getClass(), "Error parsing json " + e.toString());
			
		}
		return null;
	}

	public static String getJsonFilename()
	{
	  TMLog.ed(JsonParser.class, "getJsonFilename");
	  String xml = TwixlReaderAndroidActivity.publicationFilename;
	  if(xml == null){
        return null;
      }
      
      // Every "xml" in the name becomes "json", then only the text after the last '-' is kept.
      // Example: "issue-2-toc.xml" becomes "issue-2-toc.json" and then "toc.json"; a name without
      // '-' is returned whole.
      String filename = xml.replace("xml", "json");
      String[] filename_parts = filename.split("-");
      return filename_parts[filename_parts.length -1];
	}

	private ArrayList<JsonArticle> parsePublicationJson(JSONArray allArticlesJson)
	{
	  TMLog.ed(getClass(), "parsePublicationJson");
  	ArrayList<JsonArticle> parsed_articles = new ArrayList<JsonArticle>();
		// A JSONException at any article stops the loop, and the articles parsed before it are
		// still returned.
		try
		{
      for (int i = 0; i < allArticlesJson.length(); i++)
      {
    	  JsonArticle article = new JsonArticle();
        JSONObject json_article = allArticlesJson.getJSONObject(i);
        if (json_article == null) continue;

        // showInScrubber defaults to false, and absent text fields become empty strings through
        // JsonHelper.
        article.setShowInScrubber(jsonHelper.getBool(json_article, "showInScrubber", false));
        article.setAuthor(jsonHelper.getString(json_article, "author"));
        article.setDescription(jsonHelper.getString(json_article, "description"));
        article.setName(jsonHelper.getString(json_article, "name"));
        // An article without a given orientation keeps whatever page set JsonArticle starts with.
        if (json_article.has("landscape")) article.setLandPages(parseOrientation(json_article, "landscape"));
        if (json_article.has("portrait")) article.setPortPages(parseOrientation(json_article, "portrait"));
        
        parsed_articles.add(article);
      }
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	
  	return parsed_articles;
	}

	private JsonPage parseOrientation(JSONObject json_article, String orientation) throws JSONException
	{
	  TMLog.ed(getClass(), "parseOrientation");
    JSONObject json_pages = json_article.getJSONObject(orientation);
    JsonPage orientation_page = new JsonPage();
    // "title" is required; a missing one throws and ends parsing from this article onward.
    orientation_page.setTitle(json_pages.getString("title"));

    // The tagline is optional and defaults to the empty string.
    if (json_pages.has("tagline"))
    {
      orientation_page.setTagline(json_pages.getString("tagline"));
    }
    else
    {
      orientation_page.setTagline("");
    }
    ArrayList<JsonOrientationPage> detail_pages = parseDetailPage(json_pages);

    orientation_page.setDetailPages(detail_pages);
    return orientation_page;
  }

  private ArrayList<JsonOrientationPage> parseDetailPage(JSONObject json_detail_pages) throws JSONException
  {
    TMLog.ed(getClass(), "parseDetailPage");
    // "pages" must be present and must be an array, otherwise the exception ends parsing of this
    // article and every later one.
    JSONArray json_pages_detail = json_detail_pages.getJSONArray("pages");
    ArrayList<JsonOrientationPage> DetailPages = new ArrayList<JsonOrientationPage>();
    for (int j = 0; j < json_pages_detail.length(); j++)
    {
      JSONObject detail = json_pages_detail.getJSONObject(j);
      JsonOrientationPage orientation_page = new JsonOrientationPage();
      orientation_page.setThumb(jsonHelper.getString(detail, "thumb"));
      orientation_page.setText(jsonHelper.getString(detail, "textContents"));
      // Source numbers are 1-based and stored 0-based; a missing "number" reads as 0 and is stored
      // as -1.
      orientation_page.setPageNumber(jsonHelper.getInt(detail, "number")-1);
      DetailPages.add(orientation_page);
    }
    return DetailPages;
  }
}
