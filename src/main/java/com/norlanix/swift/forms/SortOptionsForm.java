/*
 * Lets the user pick one sort criterion from a radio group and hands it back to the calling form.
 * The save button returns the checked button's view ID as an intent extra, and the static
 * getSelectedSort turns that ID back into a SortCriteriaEnum for the caller.
 */
package com.norlanix.swift.forms;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioGroup;

import com.norlanix.s3.R;
import com.pelmedex.tools.SortCriteriaEnum;

public class SortOptionsForm extends BaseForm
{
	boolean mIsEdit;	
	public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        addInContainer(R.layout.sort_options_form);
        findViewById(R.id.btn_save).setOnClickListener(this);
        setPageTitle(getString(R.string.SortCriteria));
    }
	
	@Override
	public void onClick(View v)
	{
		if (v.getId() == R.id.btn_save)
		{
			RadioGroup rg = (RadioGroup) findViewById(R.id.sortType);
			int id = rg.getCheckedRadioButtonId();
			// The result goes into this form's own launching intent, which is then passed to
			// doFinish as the result data.
			getIntent().putExtra("GENERIC_DATA_TAG", id);
			doFinish(RESULT_OK, getIntent());
		}
		
	}
	
	/**
	 * A null intent, an absent extra (read as 0) or an ID matching no case, such as -1 when no
	 * button is checked, all fall back to SORT_BY_NAME.
	 */
	public static SortCriteriaEnum getSelectedSort(Intent data)
	{
		if (data == null) return SortCriteriaEnum.SORT_BY_NAME;
		switch (data.getIntExtra("GENERIC_DATA_TAG", 0))
		{
		
			case R.id.sortByDate:
				return SortCriteriaEnum.SORT_BY_DATE;
			case R.id.sortByName:
				return SortCriteriaEnum.SORT_BY_NAME;
			case R.id.sortBySize:
				return SortCriteriaEnum.SORT_BY_SIZE;
			case R.id.sortByType:
				return SortCriteriaEnum.SORT_BY_TYPE;		
		}
		return SortCriteriaEnum.SORT_BY_NAME;
	}	

}
