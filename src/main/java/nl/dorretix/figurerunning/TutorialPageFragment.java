/*
 * Shows one tutorial page. The resource ids for the title, description and slide image arrive as
 * fragment arguments. onCreateView fills the tutorial_page layout from them and wraps it in a
 * ScrollView so long text can scroll. An id of 0, or a missing one, hides that part: the title and
 * image become GONE, while the description becomes INVISIBLE and keeps its space. newInstance
 * builds a page with these arguments.
 */
package nl.dorretix.figurerunning;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.figurerunning.app.R;

public class TutorialPageFragment extends SherlockFragment
{
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Drop the data into a ScrollView
		ScrollView scrollView = new ScrollView(getActivity());
	    View layout = inflater.inflate(R.layout.tutorial_page, container, false);
	    
	    TextView title = (TextView) layout.findViewById(R.id.title);
	    TextView description = (TextView) layout.findViewById(R.id.description);
	    ImageView image = (ImageView) layout.findViewById(R.id.slide);
	    
	    int titleId = getArguments().getInt("title", 0);
	    int descId = getArguments().getInt("description", 0);
	    int imageId = getArguments().getInt("slide", 0);
	    
	    if (titleId > 0) {
	    	// The whole title is bold except "figure" inside "figurerunning": "Welcome to
	    	// figurerunning" shows bold "Welcome to ", plain "figure", then bold "running".
	    	title.setText(Html.fromHtml("<b>" + getString(titleId).replaceAll("figurerunning", "</b>figure<b>running") + "</b>"));
	    } else {
	    	title.setVisibility(View.GONE);
	    }
	    
	    if (descId > 0) {
	    	// In the description, only "running" of each "figurerunning" is bold.
	    	description.setText(Html.fromHtml(getString(descId).replaceAll("figurerunning", "figure<b>running</b>")));
	    } else {
	    	description.setText(null);
	    	description.setVisibility(View.INVISIBLE);
	    }
	    
	    if (imageId > 0) {
	    	image.setImageResource(imageId);
	    	// Without the border flag, the slide's background is removed.
	    	if (!getArguments().getBoolean("border")) {
	    		image.setBackgroundDrawable(null);
	    	}
	    } else {
	    	image.setVisibility(View.GONE);
	    }
	    
	    // Add all text/image to the scrollview
	    scrollView.addView(layout);
	    
	    return scrollView;
	}
    
    /**
     * Factory method for this fragment class.
     * 
     * @param title
     * @param description
     * @param slide
     * @param border
     * @return
     */
    public static TutorialPageFragment newInstance(int title, int description, int slide, boolean border) {
    	Bundle arguments = new Bundle();
    	arguments.putInt("title", title);
    	arguments.putInt("description", description);
    	arguments.putInt("slide", slide);
    	arguments.putBoolean("border", border);
    	
    	TutorialPageFragment fragment = new TutorialPageFragment();
    	fragment.setArguments(arguments);
    	return fragment;
    }
	
}
