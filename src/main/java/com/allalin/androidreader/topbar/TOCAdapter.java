/*
 * Backs a table-of-contents list with one row per TocElement, showing a title, a subtitle, a
 * thumbnail and optionally a bookmark toggle. Rows are recycled through a ViewHolder that sits in
 * both the row's tag and the bookmark icon's tag. That lets one onClick tell a row tap, which goes
 * to TocListener, from a bookmark tap, which flips the state in BookmarkHandler and refreshes the
 * top bar. A text filter searches the page text of the source articles and swaps the displayed
 * list when its results are published.
 */
package com.allalin.androidreader.topbar;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.allalin.androidreader.R;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.JsonArticle;
import com.allalin.androidreader.model.JsonOrientationPage;
import com.allalin.androidreader.model.TocElement;

import java.util.ArrayList;
import java.util.Locale;

public class TOCAdapter extends ArrayAdapter<TocElement> implements View.OnClickListener, Filterable
{
  public final String                      TAG = TOCAdapter.class.getName();
  /**
   * Receives the element of a tapped row.
   */
  TocListener                              listener;
  Context                                  mContext;
  /**
   * Source articles that the filter searches; the element-list constructor does not set this, so
   * there it stays the empty initial list.
   */
  ArrayList<JsonArticle>                   tocarticles        = new ArrayList<JsonArticle>();
  /**
   * The list actually displayed; getCount and getView read only this, and publishResults replaces
   * it.
   */
  ArrayList<TocElement>                    tocarticles_filtered    = new ArrayList<TocElement>();
  
  boolean showBookmarks = false;

  private BookmarkHandler                  bookmarkhandler;

  static class ViewHolder
  {
    TextView              tvTitle;
    TextView              tvSubtitle;
    ImageView             ivThumbnail;
    ImageView             ivBookmark;

    /**
     * Bookmark state cached at bind time; onClick reads it to decide whether to add or remove.
     */
    boolean               isBookmarked;
    TocElement            element;
  }

  public TOCAdapter(Context applicationContext, ArrayList<JsonArticle> aTocArticle, TocListener listener, BookmarkHandler bookmarklistener)
  {
    // Resource id 0 is passed because getView inflates its own layout and getCount is overridden.
    super(applicationContext, 0);
    mContext = applicationContext;
    // The reference is kept, not copied.
    tocarticles = aTocArticle;
    
    // The first display shows every element derived from the articles.
    tocarticles_filtered = TocElement.listFromArticles(aTocArticle);
    
    this.listener = listener;
    bookmarkhandler = bookmarklistener;
    showBookmarks = false;
  }
  
  // The boolean only distinguishes this overload; bookmarks are always shown here.
  public TOCAdapter(Context applicationContext, ArrayList<TocElement> aTocArticle, TocListener listener, BookmarkHandler bookmarklistener, boolean aShowBookmarksDummyToBeOverloaded)
  {
    super(applicationContext, 0);
    mContext = applicationContext;
    tocarticles_filtered = aTocArticle;
    this.listener = listener;
    bookmarkhandler = bookmarklistener;
    showBookmarks = true;
  }

  public interface TocListener
  {
    public void onJsonArticleSelected(TocElement aElement);
  }

  @Override
  public int getCount()
  {
    return tocarticles_filtered.size();
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent)
  {
    TMLog.ed(getClass(), "getView");
    ViewHolder holder = null;
    
    
    // A recycled row already has its listeners and holder, so only a new row is inflated and
    // wired.
    if (convertView == null)
    {

      LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      convertView = vi.inflate(R.layout.toccell, null);
      // The row and its bookmark icon share this listener; onClick separates them by view id.
      convertView.setOnClickListener(this);

      holder = new ViewHolder();

      holder.tvTitle = (TextView) convertView.findViewById(R.id.tvTocName);
      holder.tvSubtitle = (TextView) convertView.findViewById(R.id.tvTocSubtitle);
      holder.ivThumbnail = (ImageView) convertView.findViewById(R.id.ivTocThumbnail);
      
      holder.ivBookmark = (ImageView) convertView.findViewById(R.id.ivBookmarkCell);
      holder.ivBookmark.setOnClickListener(this);
  
      convertView.setTag(holder);
    }
    else
    {
      holder = (ViewHolder) convertView.getTag();
    }
    
    
    //if we have to show the bookmarks
    if (showBookmarks==false)
    {
      holder.ivBookmark.setVisibility(View.GONE);
    }
    else
    {
      holder.ivBookmark.setVisibility(View.VISIBLE);
    }
    
    // Everything below is rebound on each call, because a recycled row may have shown a different
    // element.
    TocElement element = tocarticles_filtered.get(position);
    
    // Bookmark state is read from the handler on every bind, which is a linear scan of the saved
    // list.
    holder.isBookmarked = bookmarkhandler.isBookmark(element.getArticleNumber(), element.getPageNumber());
    holder.ivBookmark.setImageResource(holder.isBookmarked ? R.drawable.topbar_bookmark : R.drawable.topbar_unchecked_bookmark);
    // The icon carries the holder so onClick can reach the element and its cached state from the
    // icon alone.
    holder.ivBookmark.setTag(holder);
    
    holder.element = element;
    holder.tvTitle.setText(element.getTitle());
    setSubtitle(holder, element);

    Drawable thumbnail = element.getThumbImage();
    if (thumbnail != null)
    {
      holder.ivThumbnail.setImageDrawable(thumbnail);
    }
    else
    {
      // Clears any thumbnail left over from a recycled row.
      holder.ivThumbnail.setImageDrawable(null);
    }
    return convertView;
  }

  private void setSubtitle(ViewHolder holder, TocElement element)
  {
    TMLog.ed(getClass(), "setSubtitle");
    holder.tvSubtitle.setVisibility(View.VISIBLE);
    String one_page = mContext.getResources().getString(R.string.onepage);
    // A page number of -1 marks an article-level entry, which shows its tagline; any other entry
    // shows the onepage string followed by getHumanPageNumber().
    if (element.getPageNumber() == -1)
    {
      holder.tvSubtitle.setText(element.getTagline());
    }
    else
    {
      holder.tvSubtitle.setText(one_page + " " + (element.getHumanPageNumber()));
    }
  }

  @Override
  public void onClick(View v)
  {
    TMLog.ed(getClass(), "onClick");
    if(v.getId() == R.id.ivBookmarkCell)
    {
      ImageView ivBookmark = (ImageView)v;
      ViewHolder button_holder = (ViewHolder) v.getTag();
      boolean isBookmarked = button_holder.isBookmarked;
      int article_id = button_holder.element.getArticleNumber();
      int page_id = button_holder.element.getPageNumber();
  
      // The cached flag and the icon change first, then the stored list; v.getTag() is the same
      // holder as button_holder.
      if (isBookmarked == true)
      {
        ((ViewHolder) v.getTag()).isBookmarked = false;
        ivBookmark.setImageDrawable(mContext.getResources().getDrawable(R.drawable.topbar_unchecked_bookmark));
        bookmarkhandler.removeBookmark(article_id, page_id);
      }
      else
      {
        ((ViewHolder) v.getTag()).isBookmarked = true;
        ivBookmark.setImageDrawable(mContext.getResources().getDrawable(R.drawable.topbar_bookmark));
        bookmarkhandler.addBookmark(article_id, page_id);
      }
      // Lets the top bar update its own bookmark indicator after the change.
      if (TwixlReaderAndroidActivity.topbar != null) TwixlReaderAndroidActivity.topbar.showIsBookmarked();

    }
    else if (v.getTag() != null && v.getTag().getClass() == ViewHolder.class)
    {
      // Any other clicked view whose tag is a ViewHolder is a row tap.
      TMLog.i(getClass(), "TOC. " + ((ViewHolder) v.getTag()).element.getHumanPageNumber());

      listener.onJsonArticleSelected(((ViewHolder) v.getTag()).element);
    }
   
  }
  
  public void filter(String word)
  {
      getFilter().filter(word);
  }
  
  public Filter getFilter()
  {
    TMLog.ed(getClass(), "getFilter");
    // A new Filter is built on each call; performFiltering runs on a worker thread and
    // publishResults on the UI thread.
    Filter filter = new Filter() 
    {
      @SuppressWarnings("unchecked")
      @Override
      protected FilterResults performFiltering(CharSequence search_word)
      {
        FilterResults results = new FilterResults();
        
        // A null or empty query restores every element instead of searching.
        if (search_word != null && search_word.toString().length() > 0)
        {
          // a new list: this runs on the filter's thread while the list view reads the shown one
          ArrayList<TocElement> found = new ArrayList<TocElement>();
          // Both sides are lowercased with a fixed locale, so matching does not depend on the
          // device language.
          String lower_search_word = search_word.toString().toLowerCase(Locale.ENGLISH);
          
          for ( int index = 0; index < tocarticles.size(); index++)
          {
            JsonArticle article = tocarticles.get(index);
            // Only the pages from getPages() are searched, and each matching page becomes its own
            // TocElement. Example: the query "Sea" matches a page whose text contains "seaside".
            ArrayList<JsonOrientationPage> pages = article.getPages().getDetailPages();
            for(int i = 0; i < pages.size(); i++)
            {
              JsonOrientationPage p = pages.get(i);
              
              if(p.getText().toLowerCase(Locale.ENGLISH).contains(lower_search_word))
              {
                found.add(new TocElement(p,article));
              }
            }
          }
          
          results.values = found;
          results.count = found.size();
        }
        else
        {
          results.values = TocElement.listFromArticles(tocarticles);
          // This count is the number of articles, while getCount uses the size of the published
          // list.
          results.count = tocarticles.size();
        }

        return results;
      }
      
      @SuppressWarnings("unchecked")
      @Override
      protected void publishResults(CharSequence prefijo, FilterResults results)
      {  
        TMLog.ed(getClass(), "publishResults");
        // The displayed list is replaced as a whole before the list view is notified.
        tocarticles_filtered = (ArrayList<TocElement>) results.values;
        notifyDataSetChanged();	
      }
    };
    return filter;  
  }

}
