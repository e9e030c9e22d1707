/*
 * MeButton is an array of 30 int values, and each MeButton_* constant is an index into it. For
 * example, MeButton_frame = 7 selects MeButton[7], the eighth entry.
 */
package com.fenvotra.mobileeconomist;

public final class MeButtonAttrs 
{		
	/**
	 * The index constants are declared out of order, but together they use each value from 0 to 29
	 * exactly once, so every slot of the array has one name.
	 */
	public static final int MeButton_dialog_header = 27;
	public static final int MeButton_dialog_footer = 28;
	public static final int MeButton_footer_color = 23;
	public static final int MeButton_footer_frame = 22;
	public static final int MeButton_footer_frame_back = 24;
	public static final int MeButton_button_text_color = 18;
	public static final int MeButton_main_button_text_color = 6;
	public static final int MeButton_main_header_color = 3;
	public static final int MeButton_main_header_text_color = 4;
	public static final int MeButton_button_ok_back = 16;
	public static final int MeButton_main_background = 1;
	public static final int MeButton_password_frame = 26;
	public static final int MeButton_history_back = 15;
	public static final int MeButton_frame = 7;
	public static final int MeButton_footer_top = 21;
	public static final int MeButton_button_memory_back = 20;
	public static final int MeButton_button_operation_back = 19;
	public static final int MeButton_main_button_back = 5;
	public static final int MeButton_history_row_selection = 14;
	public static final int MeButton_history_row_back = 13;
	public static final int MeButton_button_cancel_back = 17;
	public static final int MeButton_text_red_color = 11;
	public static final int MeButton_report_header_color = 9;
	public static final int MeButton_report_sub_header_color = 29;
	public static final int MeButton_report_text_color = 8;
	public static final int MeButton_splash_background = 2;
	public static final int MeButton_title_lock = 25;
	/**
	 * Order is significant: the named indices assume this exact sequence. Inserting, removing or
	 * reordering an entry shifts which value each name selects, and an index of 30 or more would
	 * fall outside the array.
	 */
	public static final int[] MeButton = {
		2130771968, 2130771969, 2130771970, 2130771971, 2130771972, 
        2130771973, 2130771974, 2130771975, 2130771976, 2130771977, 
        2130771978, 2130771979, 2130771980, 2130771981, 2130771982, 
        2130771983, 2130771984, 2130771985, 2130771986, 2130771987, 
        2130771988, 2130771989, 2130771990, 2130771991, 2130771992, 
        2130771993, 2130771994, 2130771995, 2130771996, 
        2130771997
	};
	/**
	 * Three further indices follow the array. MeButton_text = 0 picks the first entry and
	 * MeButton_text_green_color = 12 the thirteenth.
	 */
	public static final int MeButton_report_line_color = 10;
	public static final int MeButton_text = 0;
	public static final int MeButton_text_green_color = 12;
	
}
