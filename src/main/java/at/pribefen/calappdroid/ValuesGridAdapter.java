/*
 * Fills grid cells, one channel per position, from the parallel listOfChannelObjects and
 * listOfValues lists held by a Channels object. getView reuses or inflates a cell and colours the
 * value text by its parsed number. It then shows either a drawable icon named from the value's
 * integer part or the value text with a name[unit] label. The helper methods shorten strings
 * around a middle ellipsis, by character count or by measured pixel width, and refresh asks the
 * grid to redraw after the lists change.
 */
package at.pribefen.calappdroid;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class ValuesGridAdapter extends BaseAdapter
{	
	  private Context context;
	  private ArrayList channelNames;
	  private Channels channels;

	  // Constructor
	  public ValuesGridAdapter(Context context, ArrayList channelNames, Channels channels) {
	    this.context = context;
	    this.channels = channels;
	  }
	  
	  /**
	   * Strips everything up to and including the first c, number times; for example ("a.b.c",
	   * ".", 2) gives "c". If c is absent, indexOf gives -1, so substring(0) leaves the string
	   * unchanged.
	   */
	  public String cutFront(String in, String c, int number)
	  {
		  for (int i = 0; i<number; i++)
			in = in.substring(in.indexOf( c )+1,in.length());
		  return in;
	  }
	  
	  public View getView(int position, View convertView, ViewGroup parent) 
	  {  
		    LayoutInflater inflater = (LayoutInflater) 
		            context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		    // The same position indexes both lists, so they must stay the same length, since
		    // getCount uses the size of listOfValues.
		    ChannelObject channel = (ChannelObject) channels.listOfChannelObjects.get(position);
		    
		    String value = (String) channels.listOfValues.get(position);
		    
		    String nameAndUnit = channel.getNameAndUnit();
		    
		    View v = convertView;
          if (v == null) {

        	  v = inflater.inflate(R.layout.grid_layout, null);
          }
        	  
        	  TextView tvValue = v.findViewById(R.id.tvChannelValue);
        	  tvValue.setText(value);
        	  TextView tvName = v.findViewById(R.id.tvChannelName);
        	  
           	  // The comma is swapped for a dot so "3,5" parses as 3.5. A value that is not a
           	  // number makes parseFloat throw NumberFormatException.
           	  tvValue.setTextColor(channel.colorForValue(Float.parseFloat(value.replace(",", "."))));
        	  

        	  ImageView iv = v.findViewById(R.id.ivIcon);
        	  

        	  if (channel.isIcon())
        	  {
        		  // The icon number is the value's integer part, so "12,7" and "12.7" both give
        		  // "12", which selects param_icon_12. Both cuts read the original value, so when
        		  // both separators appear the dot cut wins.
        		  String iconNumber = value;
        		  
        		  if (value.contains(","))
        		  {
        			  iconNumber = value.substring(0, value.indexOf(","));	
        		  }
        		  
        		  if (value.contains("."))
        		  {
        			  iconNumber = value.substring(0, value.indexOf("."));	
        		  }     		  
        		  
        		  String imagePath = "param_icon_" + iconNumber;
        		  
        		  //Load the image
        		  Resources res = context.getResources();
        		  // getIdentifier returns 0 when no drawable has that name.
        		  int resourceId = res.getIdentifier(imagePath, "drawable", context.getPackageName());
     		  
        		  iv.setImageResource(resourceId);
        		  iv.setVisibility(View.VISIBLE);
        		  
        		  tvValue.setVisibility(View.GONE);
        		  

           		
        	  }
        	  else
        	  {

        		  nameAndUnit = channel.name + "[" + channel.unit + "]";
        		  
        		  iv.setVisibility(View.GONE);
        		  tvValue.setVisibility(View.VISIBLE);
        		
        	  }
        	  
        	  tvName.setText(nameAndUnit);
        	  
        	  // Runs after both texts are set, so an empty channel always ends with blank labels.
        	  if (channel.isEmptyChannel())
          	  {
        		  tvValue.setText("");
        		  tvName.setText("");
          	  }
        	return v;
	    
	  }
	  
	  /**
	   * With maxCharacters 10 and charactersAfterEllipsis 2, the front keeps 5 characters, so
	   * "abcdefghijkl" becomes "abcde...kl", which is 10 characters. Shorter and null input are
	   * returned unchanged.
	   */
	  public static String ellipsize(String input, int maxCharacters, int charactersAfterEllipsis)
	  {
		if (maxCharacters < 3)
			throw new IllegalArgumentException(
					"maxCharacters must be at least 3 because the ellipsis already take up 3 characters");

		// The number of characters before the ellipsis has to be equal or smaller than the total maximum number of characters
		// minus the ellipsis (3 characters)
		int charactersBeforeEllipsis = maxCharacters - 3;

		if (charactersAfterEllipsis > charactersBeforeEllipsis)
			throw new IllegalArgumentException(
					"charactersAfterEllipsis must be less than maxCharacters");

		if (input != null && input.length() >= maxCharacters) {

			int substringPos = charactersBeforeEllipsis - charactersAfterEllipsis;

			input = input.substring(0, substringPos) + "..." + input.substring(input.length() - charactersAfterEllipsis);
			
		}

		return input;
		

	  }
	  
	  public String getNameAndUnitString(String in, TextView tv)
	  {
		   if (in.length()<=0)
		  		{
			 return in;
		  		}
		  
		 String input = in;
		 
		 
		 
		 tv.setText(input);
		    
		    // Measures with unspecified limits, so the measured width follows the text just set.
		    tv.measure(0,0);
		    float textViewWidth = tv.getMeasuredWidth();
  		
  		float textWidth = widthOfTextString(input, tv);
  		
  		if (textWidth > textViewWidth)
  		{
  			// keep shortening both ends around an ellipsis until the text fits
  			int halfSize = in.length()/2;
  	
  			// The first pass tests the full string. Later passes keep halfSize characters from
  			// each end, so "abcdefgh" tries "abcd...efgh" and then "abc...fgh". This stops when
  			// the text fits or when halfSize reaches 1.
  			while (halfSize>1 && widthOfTextString(input, tv)>textViewWidth )
  			{
  				input = in.substring(0, halfSize) + "..." + in.substring(in.length() - halfSize);
  				halfSize--;
  			}  		
  				   	  	  
  	   }
		  
		  return input;
		  
	  }
	  
	    public float widthOfTextString(String str, TextView tv)
	    {
	    	Rect bounds = new Rect();
	        Paint textPaint = tv.getPaint();
	        // Takes the tight pixel bounds of the glyphs drawn with the view's own paint.
	        textPaint.getTextBounds(str,0,str.length(),bounds);
	        return bounds.width();
	    }


	  
	  public void refresh() 
	  {
		 notifyDataSetChanged();
	  }

	@Override
	public int getCount() {
		return channels.listOfValues.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}


}
