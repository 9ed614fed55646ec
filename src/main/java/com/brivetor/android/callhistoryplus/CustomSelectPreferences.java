/*
 * Edits the call filter for CustomSelectActivity: three call-type checkboxes and a from and a to
 * date picker, filled from the CallTypes, Param1 and Param2 extras. onDateChanged keeps the from
 * date between the first call in the log and the to date. It keeps the to date between the from
 * date and today. OK returns the type bitmask and the two dates as millisecond bounds, while
 * Cancel, or leaving the screen any other way, returns RESULT_CANCELED.
 */
package com.brivetor.android.callhistoryplus;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.ListView;

import java.util.Calendar;

public class CustomSelectPreferences extends Activity implements
		View.OnClickListener, DatePicker.OnDateChangedListener
{
	/**
	 * The first call date from Globals, set in onCreate and used as the lower limit for the low
	 * picker.
	 */
	private static long minDate = 0;
	private DatePicker lowDatePicker;
	private DatePicker highDatePicker;
	private ListView callTypeList;

	public void onClick(View vw)
	{
		switch (vw.getId())
		{
		case R.id.ok:
			Intent in = new Intent();
			SparseBooleanArray checked = callTypeList
					.getCheckedItemPositions();
			// bit flags: 1 = outgoing, 2 = incoming, 4 = missed
			byte callMode = 0;
			if (checked.get(0))
			{
				callMode |= 1;
			}
			if (checked.get(1))
			{
				callMode |= 2;
			}
			if (checked.get(2))
			{
				callMode |= 4;
			}
			in.putExtra("CallTypes", callMode);
			// The from bound is midnight at the start of the picked day and the to bound is the
			// last millisecond of its day, so both days are fully included.
			Calendar fromCal = Calendar.getInstance();
			fromCal.set(lowDatePicker.getYear(), lowDatePicker.getMonth(),
					lowDatePicker.getDayOfMonth(), 0, 0, 0);
			fromCal.set(Calendar.MILLISECOND, 0);
			in.putExtra("Param1", fromCal.getTimeInMillis());
			Calendar toCal = Calendar.getInstance();
			toCal.set(highDatePicker.getYear(), highDatePicker.getMonth(),
					highDatePicker.getDayOfMonth(), 23, 59, 59);
			toCal.set(Calendar.MILLISECOND, 999);
			in.putExtra("Param2", toCal.getTimeInMillis());
			setResult(RESULT_OK, in);
			finish();
			break;

		case R.id.cancel:
			setResult(RESULT_CANCELED);
			finish();
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.custom_select_prefs);
		callTypeList = (ListView) findViewById(R.id.select_call_type);
		lowDatePicker = (DatePicker) findViewById(R.id.select_low_date);
		highDatePicker = (DatePicker) findViewById(R.id.select_high_date);
		String[] choices = { getString(R.string.type_outgoing),
				getString(R.string.type_incoming),
				getString(R.string.type_missed) };
		ArrayAdapter listAdapter = new ArrayAdapter(this,
				android.R.layout.simple_list_item_multiple_choice, choices);
		callTypeList.setAdapter(listAdapter);
		callTypeList.setItemsCanFocus(false);
		callTypeList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		Intent intent = getIntent();
		// A missing CallTypes extra ticks all three types.
		byte callMode = intent.getByteExtra("CallTypes", (byte) 7);
		callTypeList.setItemChecked(0, (callMode & 1) != 0);
		callTypeList.setItemChecked(1, (callMode & 2) != 0);
		callTypeList.setItemChecked(2, (callMode & 4) != 0);
		minDate = Globals.getFirstCallDate();
		long time = intent.getLongExtra("Param1", 0);
		// A zero or missing from date makes the picker start at the first call's day, and a zero
		// to date makes it start at today.
		if (time == 0)
		{
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(minDate);
			lowDatePicker.init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
					cal.get(Calendar.DATE), this);
		}
		else
		{
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(time);
			lowDatePicker.init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
					cal.get(Calendar.DATE), this);
		}
		time = intent.getLongExtra("Param2", 0);
		if (time == 0)
		{
			Calendar cal = Calendar.getInstance();
			highDatePicker.init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
					cal.get(Calendar.DATE), this);
		}
		else
		{
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(time);
			highDatePicker.init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
					cal.get(Calendar.DATE), this);
		}
		findViewById(R.id.ok).setOnClickListener(this);
		findViewById(R.id.cancel).setOnClickListener(this);
		// The result is set here so that the back key also returns RESULT_CANCELED.
		setResult(RESULT_CANCELED);
	}

	public void onDateChanged(DatePicker view, int year, int monthOfYear,
			int dayOfMonth)
	{
		// curTime is the picked day at midnight. pickTime is then reused to hold the other
		// picker's date with the same time of day, for comparison.
		Calendar pickTime = Calendar.getInstance();
		pickTime.set(view.getYear(), view.getMonth(), view.getDayOfMonth(), 0,
				0, 0);
		long curTime = pickTime.getTimeInMillis();
		switch (view.getId())
		{
		case R.id.select_low_date:
			pickTime.set(highDatePicker.getYear(), highDatePicker.getMonth(),
					highDatePicker.getDayOfMonth());
			// A low date before the first call is moved to the first call's day, and one after the
			// high date is moved onto the high date.
			if (curTime < minDate)
			{
				pickTime.setTimeInMillis(minDate);
				lowDatePicker.updateDate(pickTime.get(Calendar.YEAR), pickTime
						.get(Calendar.MONTH), pickTime.get(Calendar.DATE));
			}
			else if (curTime > pickTime.getTimeInMillis())
			{
				lowDatePicker.updateDate(highDatePicker.getYear(),
						highDatePicker.getMonth(),
						highDatePicker.getDayOfMonth());
			}
			break;

		case R.id.select_high_date:
			Calendar maxDate = Calendar.getInstance();
			pickTime.set(lowDatePicker.getYear(),
					lowDatePicker.getMonth(), lowDatePicker.getDayOfMonth());
			// maxDate is the current time; a high date after today is reset to today, and one
			// before the low date is moved onto it.
			if (curTime > maxDate.getTimeInMillis())
			{
				highDatePicker.updateDate(maxDate.get(Calendar.YEAR),
						maxDate.get(Calendar.MONTH), maxDate
								.get(Calendar.DATE));
			}
			else if (curTime < pickTime.getTimeInMillis())
			{
				highDatePicker.updateDate(lowDatePicker.getYear(),
						lowDatePicker.getMonth(), lowDatePicker
								.getDayOfMonth());
			}
			break;
		}
	}
}
