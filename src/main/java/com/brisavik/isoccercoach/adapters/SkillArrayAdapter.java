/*
 * Renders each Skill as a row showing only its name. It inflates skill_item_view only when no
 * recycled row is supplied and otherwise reuses convertView.
 */
package com.brisavik.isoccercoach.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.brisavik.isoccercoach.R;
import com.brisavik.isoccercoach.model.Skill;

public class SkillArrayAdapter extends ArrayAdapter<Skill> {

    
    int LAYOUT_RESOURCE_ID = R.layout.skill_item_view;
        
	public SkillArrayAdapter(Context context) {
		super(context, R.layout.skill_item_view);
	}
	
	public SkillArrayAdapter(Context context, Skill[] objects) {
		super(context, R.layout.skill_item_view, objects);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		Skill skill = getItem(position);
		View rowView = convertView;
		
		if (rowView == null) {
	        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(LAYOUT_RESOURCE_ID, parent, false);
		}
		
		// With no view holder, this lookup repeats on every bind, for new and recycled rows alike.
		TextView skillNameTextView = (TextView) rowView.findViewById(R.id.skill_name);
		skillNameTextView.setText(skill.name);
		
		return rowView;
	}

}
