/*
 * Paints a swipeable calendar month as a grid of six rows by seven columns, tints each day by its
 * place in a repeating cycle, and reports the selected day's phase label through
 * OnDayDataListener. onDraw sizes the cells and then draws the previous, selected and next month
 * side by side, shifted by translateX. drawMonth sends days up to and including today to
 * drawOtherMonthDay, which uses offsets from stored records, and later days to drawDay, which
 * counts modulo cycleLength from startTime. Touches come from the parent CustomScrollView listener
 * set in setParentScrollView: onInterceptTouch decides whether a gesture is a horizontal swipe,
 * onDragMove follows the finger, settleScroll snaps with the Scroller, and computeScroll reports
 * the page change. startTime, cycleLength and calendar are static and shared by every instance;
 * setRhythmData and loadRhythmRecord rewrite startTime, and the phase lists fill as drawing runs.
 */
package com.quavatra.yima.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.widget.Scroller;
import android.widget.TextView;

import com.j256.ormlite.stmt.QueryBuilder;
import com.quavatra.base.util.AppConfig;
import com.quavatra.base.util.DensityUtil;
import com.quavatra.base.view.CustomScrollView;
import com.quavatra.base.view.WeekDayView;
import com.quavatra.yima.R;
import com.quavatra.yima.db.OrmUtils;
import com.quavatra.yima.model.RhythmRecord;
import com.quavatra.yima.util.DateUtils;

import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class MonthDateView extends View {
	/**
	 * Today's date, read in initView, with the month zero-based as in Calendar.MONTH; these are
	 * static and shared, and drawMonth compares against them to split past days from future days.
	 */
	public static int currentMonth;
	public static int currentDay;
	public static int currentYear;
	/**
	 * Cycle length in days, static and shared with getNextRhythm; setRhythmData overwrites it, and
	 * every phase range in drawDay is expressed relative to it.
	 */
	private static int cycleLength = 28;
	/**
	 * Shared scratch Calendar; drawDay and loadRhythmRecord set the date fields they rely on
	 * before reading the time.
	 */
	public static Calendar calendar = Calendar.getInstance();
	/**
	 * Radius of the period circle, recomputed in measureCells on every draw.
	 */
	private float circleRadius;
	private int scrollDuration = 500;
	private Scroller scroller;
	protected VelocityTracker velocityTracker;
	/**
	 * When true, drawDay skips all phase logic and paints plain grey numbers placed toward the
	 * top-left of the cell.
	 */
	private boolean noRhythmData;
	private RhythmRecord latestRecord;
	// 每个Cell宽度
	private int cellWidth;
	// 每个Cell高度
	private int cellHeight;
	// 画笔
	protected Paint paint;
	// 屏幕信息
	protected DisplayMetrics displayMetrics;

	/**
	 * Largest vertical distance seen in onLayout between this view's top and the parent scroll
	 * view's top; the scroll listener measures its visibility thresholds from it.
	 */
	private int headerOffset;

	private int selectedYear;

	private TextView titleView;

	private TextView weekView;
	private int selectedMonth;
	/**
	 * One-based row of the selected day in the selected month, recorded while drawMonth walks the
	 * days.
	 */
	private int selectedWeek;
	private int selectedDay;

	/**
	 * 0 while the gesture direction is undecided, 1 once onInterceptTouch has locked the gesture
	 * as vertical.
	 */
	private int touchDirection;
	private float downX;
	private float downY;
	/**
	 * Nonzero while this view owns a horizontal drag; reset on ACTION_UP and ACTION_CANCEL.
	 */
	private int dragState;
	/**
	 * Horizontal shift applied to all three month pages, the negative of the live drag or scroll
	 * offset; it is zero at rest, which the day painters check so the no-record callback is held
	 * back mid-swipe.
	 */
	private float translateX;
	private int pageWidth;
	/**
	 * Page chosen by settleScroll: -1 previous, 1 next, 0 stay; computeScroll reports it when the
	 * animation finishes and then resets it.
	 */
	private int pendingDirection;
	/**
	 * Committed horizontal displacement in pixels; positive when the finger moved right, which
	 * reveals the previous month.
	 */
	private float scrollOffset;

	/**
	 * Day number for each cell of the selected month, 0 for empty cells; drawMonth rebuilds it and
	 * onCellClick reads it to map a tap to a date.
	 */
	private int[][] dayGrid;

	// 日期点击回调
	private OnDateClickListener dateClickListener;

	// 日期文字颜色
	private int dayColor = Color.parseColor("#ffffff");
	/**
	 * Day numbers stored as strings and matched against day + "", so "5" matches day 5 but "05"
	 * does not.
	 */
	private List<String> loveDays;
	private List<String> diaryDays;
	/**
	 * Days of the selected month in each phase, filled as a side effect of drawing; clearDayLists
	 * empties them but keeps the same list objects.
	 */
	private List<Integer> periodDays;
	private List<Integer> ovulationDays;
	private List<Integer> safeDays;

	private final int periodColor = Color.parseColor("#f573c0");
	private final int ovulationColor = Color.parseColor("#ffbe8a");
	private final int safeColor = Color.parseColor("#9bdbb0");
	private final int fertileColor = Color.parseColor("#ffbe8a");
	/**
	 * Text size in scaled pixels; onDraw multiplies it by scaledDensity.
	 */
	protected int daySize = 16;
	/**
	 * Bounds of the selected day's cell in the selected month, in view coordinates; its top
	 * decides when the pinned week strip appears.
	 */
	protected RectF selectedRect = new RectF();
	private int periodLength = 5;
	private Bitmap luanIcon;
	private Rect luanIconRect;
	/**
	 * Timestamp of cycle day 0, static and shared; getNextRhythm treats 0 as unset, and initView,
	 * setRhythmData and loadRhythmRecord each overwrite it.
	 */
	private static long startTime;
	private OnDayDataListener dataListener;
	private WeekDateView weekDateView;
	private  Bitmap loveIcon;
	private  Bitmap diaryIcon;
	private  Rect loveIconRect;
	private  Rect diaryIconRect;
	/**
	 * Scroll container whose touch listener, installed in setParentScrollView, delivers every
	 * touch this view handles.
	 */
	protected CustomScrollView parentScrollView;

	/**
	 * 日期点击回调
	 */
	public interface OnDateClickListener {
		void onDateClick();
	}

	public interface OnDayDataListener {
		/**
		 * info is the phase label; year and month are selectedYear and selectedMonth as stored
		 * (the month zero-based, since the title adds 1), and day is the drawn day, all as
		 * strings.
		 */
		void onDayInfo(String info, String year, String month, String day);
	}

	private OnPageChangeListener pageListener;

	/**
	 * 翻页回调
	 */
	public interface OnPageChangeListener {
		/**
		 * flag is 0 when a swipe settles on the previous month and 1 when it settles on the next
		 * month.
		 */
		void onPageChanged(int flag);
	}

	/**
	 * initView loads the icons, reads today's date and selects it, so the view can draw before any
	 * rhythm data is set.
	 */
	public MonthDateView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	/**
	 * Stretches the whole source rectangle of the bitmap into the given box, drawn with no paint.
	 */
	private void drawIcon(float startX, float startY, float endX, float endY, Bitmap icon, Rect rect, Canvas canvas) {
		RectF dst = new RectF();
		dst.left = startX;
		dst.top = startY;
		dst.right = endX;
		dst.bottom = endY;
		canvas.drawBitmap(icon, rect, dst, null);
	}

	/**
	 * Paints one day after today. The phase is the number of whole days from startTime to 10:01:01
	 * on that date, taken modulo cycleLength and folded into 0..cycleLength-1. The phase lists and
	 * the listener are touched only when month equals selectedMonth, because drawMonth also paints
	 * the two neighbouring pages.
	 */
	private void drawDay(int year, int month, int today, int row, int column, int day, Canvas canvas) {
		try {
			// Plain mode: a grey number at a fixed inset, today's date shown as the today marker,
			// and no phase tint.
			if (noRhythmData) {
				String text = day + "";
				if (year == currentYear && month == currentMonth && day == currentDay) {
					text = "今";
				}
				int startX = column * cellWidth + cellWidth / 10;
				int startY = row * cellHeight + cellHeight / 3;
				paint.setColor(Color.GRAY);
				// Reported only while no swipe is moving the pages, so the label does not flicker
				// during a drag.
				if (dataListener != null && month == selectedMonth && translateX == 0f && day == selectedDay) {
					dataListener.onDayInfo("无记录", "" + selectedYear, "" + selectedMonth, day + "");
				}
				canvas.drawText(text, startX, startY, paint);
				return;
			}

			int centerX = column * cellWidth + cellWidth / 2;
			int centerY = row * cellHeight + cellHeight / 2;

			// 计算天数
			calendar.set(year, month, day, 10, 1, 1);
			// Float division and then floor, so a time just before startTime counts as day -1
			// instead of truncating toward zero to 0.
			int distanceDay = (int) Math.floor((calendar.getTimeInMillis() - startTime) / 86400000f);
			// Adding cycleLength and taking the remainder again keeps negative distances in range:
			// with 28, day -3 gives -3 + 28 = 25, and day 30 gives 2 + 28 = 30, then 30 % 28 = 2.
			int surplus = distanceDay % cycleLength + cycleLength;
			surplus = surplus % cycleLength;

			// With cycleLength 28 and periodLength 5 the branches below give 0–4 period, 5–8 safe,
			// 9–13 and 15–18 fertile, 14 ovulation, and 19–27 safe.
			String text = day + "";
			// Centres the number horizontally, and startY centres it vertically from the ascent
			// and descent of the current text size.
			float startX = column * cellWidth + (cellWidth - paint.measureText(text)) / 2;
			float startY = row * cellHeight + cellHeight / 2 - (paint.ascent() + paint.descent()) / 2;

			// 绘制行经期
			if (surplus >= 0 && surplus < periodLength) {
				if (month == selectedMonth) {
					if (!periodDays.contains(day))
						periodDays.add(day);
				}

				// The border is drawn first and leaves the shared paint in STROKE, which the
				// outline circle then reuses before FILL is set for the text.
				drawSelectedBorder(canvas, day, centerX, centerY, periodColor);

				paint.setColor(periodColor);
				paint.setStyle(Paint.Style.STROKE);
				canvas.drawCircle(centerX, centerY, circleRadius, paint);

				paint.setStyle(Paint.Style.FILL);
				// Choosing the text: the selected day reports its phase to the listener, and
				// today's date in the current month and year becomes the today marker, recentred
				// by the marker's own measured width.
				if (day == selectedDay && day != currentDay) {
					text = day + "";
					if (dataListener != null && month == selectedMonth) {
						dataListener.onDayInfo("月经期", "" + selectedYear, "" + selectedMonth, day + "");
					}
				} else if (day == currentDay && day == selectedDay && currentMonth == month && currentYear == selectedYear) {
					text = "今";
					startX = (int) (column * cellWidth + (cellWidth - paint.measureText(text)) / 2);
					if (dataListener != null && month == selectedMonth) {
						dataListener.onDayInfo("月经期", "" + selectedYear, "" + selectedMonth, day + "");
					}
				} else if (day == currentDay && day == selectedDay && month == selectedMonth) {
					text = day + "";
					if (dataListener != null) {
						dataListener.onDayInfo("月经期", "" + selectedYear, "" + selectedMonth, day + "");
					}
				} else if (day == currentDay && day != selectedDay && currentMonth == month && currentYear == selectedYear) {
					text = "今";
					startX = (int) (column * cellWidth + (cellWidth - paint.measureText(text)) / 2);
				}
				if (day == selectedDay) {
					paint.setStrokeWidth(periodColor);
					canvas.drawText(text, startX, startY, paint);
				} else
					canvas.drawText(text, startX, startY, paint);
			}
			// 安全期
			else if (surplus >= periodLength && surplus <= cycleLength - 20) {

				if (month == selectedMonth) {
					if (!safeDays.contains(day))
						safeDays.add(day);
				}

				drawSelectedBorder(canvas, day, centerX, centerY, safeColor);

				paint.setColor(safeColor);
				paint.setStyle(Paint.Style.FILL);
				if (day == selectedDay && day != currentDay) {
					text = day + "";
					if (dataListener != null && month == selectedMonth) {
						dataListener.onDayInfo("安全期", "" + selectedYear, "" + selectedMonth, day + "");
					}
				} else if (day == currentDay && currentDay == selectedDay && currentMonth == selectedMonth && currentYear == selectedYear) {
					text = "今";
					startX = (int) (column * cellWidth + (cellWidth - paint.measureText(text)) / 2);
					if (dataListener != null && month == selectedMonth) {
						dataListener.onDayInfo("安全期", "" + selectedYear, "" + selectedMonth, day + "");
					}
				} else if (day == currentDay && day == selectedDay && month == selectedMonth) {
					text = day + "";
					if (dataListener != null) {
						dataListener.onDayInfo("安全期", "" + selectedYear, "" + selectedMonth, day + "");
					}
				} else if (day == currentDay && currentDay != selectedDay && currentMonth == month && currentYear == selectedYear) {
					text = "今";
					startX = (int) (column * cellWidth + (cellWidth - paint.measureText(text)) / 2);
				}
				if (day == selectedDay) {
					paint.setStrokeWidth(safeColor);
					canvas.drawText(text, startX, startY, paint);
				} else
					canvas.drawText(text, startX, startY, paint);

			}
			// 易孕期
			else if (surplus >= cycleLength - 19 && surplus < cycleLength - 14 || surplus > cycleLength - 14 && surplus <= cycleLength - 10) {

				if (month == selectedMonth) {
					if (!ovulationDays.contains(day))
						ovulationDays.add(day);
				}

				drawSelectedBorder(canvas, day, centerX, centerY, fertileColor);

				paint.setColor(fertileColor);
				paint.setStyle(Paint.Style.FILL);
				if (day == selectedDay && day != currentDay) {
					text = day + "";
					if (dataListener != null && month == selectedMonth) {
						dataListener.onDayInfo("易孕期", "" + selectedYear, "" + selectedMonth, day + "");
					}
				} else if (day == currentDay && currentDay == selectedDay && currentMonth == selectedMonth && currentYear == selectedYear) {
					text = "今";
					startX = (int) (column * cellWidth + (cellWidth - paint.measureText(text)) / 2);
					if (dataListener != null && month == selectedMonth) {
						dataListener.onDayInfo("易孕期", "" + selectedYear, "" + selectedMonth, day + "");
					}
				} else if (day == currentDay && day == selectedDay && month == selectedMonth) {
					text = day + "";
					if (dataListener != null) {
						dataListener.onDayInfo("易孕期", "" + selectedYear, "" + selectedMonth, day + "");
					}
				} else if (day == currentDay && currentDay != selectedDay && currentMonth == month && currentYear == selectedYear) {
					text = "今";
					startX = (int) (column * cellWidth + (cellWidth - paint.measureText(text)) / 2);
				}
				if (day == selectedDay) {
					paint.setStrokeWidth(fertileColor);
					canvas.drawText(text, startX, startY, paint);
				} else
					canvas.drawText(text, startX, startY, paint);
			}
			// 排卵日
			else if (surplus == cycleLength - 14) {
				if (month == selectedMonth) {
					if (!ovulationDays.contains(day))
						ovulationDays.add(day);
				}

				drawSelectedBorder(canvas, day, centerX, centerY, ovulationColor);

				paint.setColor(ovulationColor);
				// The ovulation icon is centred horizontally and rests on the bottom edge of the
				// cell.
				float lx = column * cellWidth + cellWidth / 2 - luanIcon.getWidth() / 2;
				float ly = (row + 1) * cellHeight - luanIcon.getHeight();
				float rx = column * cellWidth + cellWidth / 2 + luanIcon.getWidth() / 2;
				float ry = (row + 1) * cellHeight;
				drawIcon(lx, ly, rx, ry, luanIcon, luanIconRect, canvas);

				paint.setStyle(Paint.Style.FILL);
				if (day == selectedDay && day != currentDay) {
					text = day + "";
					if (dataListener != null && month == selectedMonth) {
						dataListener.onDayInfo("排卵日", "" + selectedYear, "" + selectedMonth, day + "");
					}
				} else if (day == currentDay && currentDay == selectedDay && currentMonth == selectedMonth && currentYear == selectedYear) {
					paint.setColor(ovulationColor);
					text = "今";
					startX = (int) (column * cellWidth + (cellWidth - paint.measureText(text)) / 2);
					if (dataListener != null && month == selectedMonth) {
						dataListener.onDayInfo("排卵日", "" + selectedYear, "" + selectedMonth, day + "");
					}
				} else if (day == currentDay && day == selectedDay && month == selectedMonth) {
					text = day + "";
					if (dataListener != null) {
						dataListener.onDayInfo("排卵日", "" + selectedYear, "" + selectedMonth, day + "");
					}
				} else if (day == currentDay && currentDay != selectedDay && currentMonth == month && currentYear == selectedYear) {
					text = "今";
					startX = (int) (column * cellWidth + (cellWidth - paint.measureText(text)) / 2);
				}
				if (day == selectedDay) {
					paint.setStrokeWidth(ovulationColor);
					canvas.drawText(text, startX, startY, paint);
				} else
					canvas.drawText(text, startX, startY, paint);
			}
			// 安全期
			else if (surplus >= cycleLength - 9 && surplus <= cycleLength - 1) {
				if (month == selectedMonth) {
					if (!safeDays.contains(day))
						safeDays.add(day);
				}

				drawSelectedBorder(canvas, day, centerX, centerY, safeColor);

				paint.setColor(safeColor);
				paint.setStyle(Paint.Style.FILL);
				if (day == selectedDay && day != currentDay) {
					text = day + "";
					if (dataListener != null && month == selectedMonth) {
						dataListener.onDayInfo("安全期", "" + selectedYear, "" + selectedMonth, day + "");
					}
				} else if (day == currentDay && currentDay == selectedDay && currentMonth == selectedMonth && currentYear == selectedYear) {
					text = "今";
					startX = (int) (column * cellWidth + (cellWidth - paint.measureText(text)) / 2);
					if (dataListener != null && month == selectedMonth) {
						dataListener.onDayInfo("安全期", "" + selectedYear, "" + selectedMonth, day + "");
					}
				} else if (day == currentDay && day == selectedDay && month == selectedMonth) {
					text = day + "";
					if (dataListener != null) {
						dataListener.onDayInfo("安全期", "" + selectedYear, "" + selectedMonth, day + "");
					}
				} else if (day == currentDay && currentDay != selectedDay && currentMonth == month && currentYear == selectedYear) {
					text = "今";
					startX = (int) (column * cellWidth + (cellWidth - paint.measureText(text)) / 2);
				}
				if (day == selectedDay) {
					paint.setStrokeWidth(safeColor);
					canvas.drawText(text, startX, startY, paint);
				} else
					canvas.drawText(text, startX, startY, paint);
			}
			// 安全期
			else {
				if (month == selectedMonth) {
					if (!safeDays.contains(day))
						safeDays.add(day);
				}

				drawSelectedBorder(canvas, day, centerX, centerY, safeColor);

				paint.setColor(safeColor);
				paint.setStyle(Paint.Style.FILL);
				if (day == selectedDay && day != currentDay) {
					text = day + "";
					if (dataListener != null && month == selectedMonth) {
						dataListener.onDayInfo("安全期", "" + selectedYear, "" + selectedMonth, day + "");
					}
				} else if (day == currentDay && currentDay == selectedDay && currentMonth == selectedMonth && currentYear == selectedYear) {
					text = "今";
					startX -= (int) (paint.measureText(text) / 2);
					if (dataListener != null && month == selectedMonth) {
						dataListener.onDayInfo("安全期", "" + selectedYear, "" + selectedMonth, day + "");
					}
				} else if (day == currentDay && day == selectedDay && month == selectedMonth) {
					text = day + "";
					if (dataListener != null) {
						dataListener.onDayInfo("安全期", "" + selectedYear, "" + selectedMonth, day + "");
					}
				} else if (day == currentDay && currentDay != selectedDay && currentMonth == month && currentYear == selectedYear) {
					text = "今";
					startX = (int) (column * cellWidth + (cellWidth - paint.measureText(text)) / 2);
				}
				if (day == selectedDay) {
					paint.setStrokeWidth(safeColor);
					canvas.drawText(text, startX, startY, paint);
				} else
					canvas.drawText(text, startX, startY, paint);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setNoRhythmData(boolean before) {
		this.noRhythmData = before;
	}

	/**
	 * Steps forward from startTime by whole cycles until it reaches the current time: with a
	 * 28-day cycle and startTime three days ago, the result is 25 days ahead. A startTime already
	 * in the future is returned unchanged, and with startTime 0 the record keeps its default
	 * record_time.
	 */
	public static RhythmRecord getNextRhythm() {
		RhythmRecord nextRhythm = new RhythmRecord();
		if (startTime == 0) {
			return nextRhythm;
		}
		nextRhythm.record_time = startTime;
		while (nextRhythm.record_time < System.currentTimeMillis()) {
			nextRhythm.record_time += RhythmRecordManager.DAY_MILLIS * cycleLength;
		}
		return nextRhythm;
	}

	/**
	 * The diary and love icons share the same slot, 10 px in from the cell's top-left, so a day
	 * that has both shows only the love icon.
	 */
	private void drawDiaryIcon(int row, int column, int day, Canvas canvas) {
		if (diaryDays != null && diaryDays.contains(day + "")) {
			if (loveDays != null) {
				if (loveDays != null && loveDays.contains(day + ""))
					return;
			}
			int startX = column * cellWidth + 10;
			int startY = row * cellHeight + 10;
			int endX = column * cellWidth + 10 + diaryIcon.getWidth();
			int endY = row * cellHeight + 10 + diaryIcon.getHeight();
			drawIcon(startX, startY, endX, endY, diaryIcon, diaryIconRect, canvas);
		}
	}

	/**
	 * drawMonth draws this icon after the diary icon.
	 */
	private void drawLoveIcon(int row, int column, int day, Canvas canvas) {
		if (loveDays != null && loveDays.contains(day + "")) {
			int startX = column * cellWidth + 10;
			int startY = row * cellHeight + 10;
			int endX = column * cellWidth + 10 + loveIcon.getWidth();
			int endY = row * cellHeight + 10 + loveIcon.getHeight();
			drawIcon(startX, startY, endX, endY, loveIcon, loveIconRect, canvas);
		}
	}

	/**
	 * Paints a day up to and including today from recorded history. The offset from
	 * RhythmRecordManager.daysSinceLastRecord decides the phase: 0 is a recorded period day, 11–20
	 * is fertile except 15, which is ovulation, any other value within ±99 is safe, and anything
	 * else is grey with a no-record label.
	 */
	private void drawOtherMonthDay(int year, int month, int row, int column, int day, Canvas canvas) {
		// 计算天数
		int distanceDay = RhythmRecordManager.daysSinceLastRecord(year, month, day);

		int centerX = column * cellWidth + cellWidth / 2;
		int centerY = row * cellHeight + cellHeight / 2;
		int surplus = distanceDay;
		String text = day + "";
		// Unlike drawDay, the x position is also moved left by the paint's current stroke width.
		float startX = column * cellWidth + (cellWidth - paint.measureText(text)) / 2 - paint.getStrokeWidth();
		float startY = row * cellHeight + cellHeight / 2 - (paint.ascent() + paint.descent()) / 2;
		try {
			// 绘制行经期
			if (surplus == 0) {
				if (month == selectedMonth) {
					if (!periodDays.contains(day))
						periodDays.add(day);
				}

				drawSelectedBorder(canvas, day, centerX, centerY, periodColor);

				// Recorded period days get a filled circle with the number drawn in dayColor, so
				// the text stays readable over the tint.
				paint.setColor(periodColor);
				paint.setStyle(Paint.Style.FILL);
				canvas.drawCircle(centerX, centerY, circleRadius, paint);
				if (day == selectedDay && day != currentDay) {
					text = day + "";
					if (dataListener != null && month == selectedMonth) {
						dataListener.onDayInfo("月经期-记录", "" + selectedYear, "" + selectedMonth, day + "");
					}
				} else if (day == currentDay && day == selectedDay && currentMonth == month && currentYear == selectedYear) {
					text = "今";
					startX = (int) (column * cellWidth + (cellWidth - paint.measureText(text)) / 2);
					if (dataListener != null && month == selectedMonth) {
						dataListener.onDayInfo("月经期-记录", "" + selectedYear, "" + selectedMonth, day + "");
					}
				} else if (day == currentDay && day == selectedDay && month == selectedMonth) {
					text = day + "";
					if (dataListener != null) {
						dataListener.onDayInfo("月经期-记录", "" + selectedYear, "" + selectedMonth, day + "");
					}
				} else if (day == currentDay && day != selectedDay && currentMonth == month && currentYear == selectedYear) {
					text = "今";
					startX = (int) (column * cellWidth + (cellWidth - paint.measureText(text)) / 2);
				}
				paint.setColor(dayColor);
				canvas.drawText(text, startX, startY, paint);
			}
			// 易孕期
			else if (surplus <= 20 && surplus >= 11 && surplus != 15) {
				if (month == selectedMonth) {
					if (!ovulationDays.contains(day))
						ovulationDays.add(day);
				}

				drawSelectedBorder(canvas, day, centerX, centerY, fertileColor);

				paint.setColor(fertileColor);
				paint.setStyle(Paint.Style.FILL);
				if (day == selectedDay && day != currentDay) {
					text = day + "";
					if (dataListener != null && month == selectedMonth) {
						dataListener.onDayInfo("易孕期-记录", "" + selectedYear, "" + selectedMonth, day + "");
					}
				} else if (day == currentDay && currentDay == selectedDay && currentMonth == selectedMonth && currentYear == selectedYear) {
					text = "今";
					startX = (int) (column * cellWidth + (cellWidth - paint.measureText(text)) / 2);
					if (dataListener != null && month == selectedMonth) {
						dataListener.onDayInfo("易孕期-记录", "" + selectedYear, "" + selectedMonth, day + "");
					}
				} else if (day == currentDay && day == selectedDay && month == selectedMonth) {
					text = day + "";
					if (dataListener != null) {
						dataListener.onDayInfo("易孕期-记录", "" + selectedYear, "" + selectedMonth, day + "");
					}
				} else if (day == currentDay && currentDay != selectedDay && currentMonth == month && currentYear == selectedYear) {
					text = "今";
					startX = (int) (column * cellWidth + (cellWidth - paint.measureText(text)) / 2);
				}
				if (day == selectedDay) {
					paint.setStrokeWidth(fertileColor);
					canvas.drawText(text, startX, startY, paint);
				} else
					canvas.drawText(text, startX, startY, paint);
			}
			// 排卵日
			else if (surplus == 15) {
				if (month == selectedMonth) {
					if (!ovulationDays.contains(day))
						ovulationDays.add(day);
				}

				drawSelectedBorder(canvas, day, centerX, centerY, ovulationColor);

				paint.setColor(ovulationColor);
				float lx = column * cellWidth + cellWidth / 2 - luanIcon.getWidth() / 2;
				float ly = (row + 1) * cellHeight - luanIcon.getHeight();
				float rx = column * cellWidth + cellWidth / 2 + luanIcon.getWidth() / 2;
				float ry = (row + 1) * cellHeight;
				drawIcon(lx, ly, rx, ry, luanIcon, luanIconRect, canvas);

				paint.setStyle(Paint.Style.FILL);
				if (day == selectedDay && day != currentDay) {
					text = day + "";
					if (dataListener != null && month == selectedMonth) {
						dataListener.onDayInfo("排卵日-记录", "" + selectedYear, "" + selectedMonth, day + "");
					}
				} else if (day == currentDay && currentDay == selectedDay && currentMonth == selectedMonth && currentYear == selectedYear) {
					paint.setColor(ovulationColor);
					text = "今";
					startX = (int) (column * cellWidth + (cellWidth - paint.measureText(text)) / 2);
					if (dataListener != null && month == selectedMonth) {
						dataListener.onDayInfo("排卵日-记录", "" + selectedYear, "" + selectedMonth, day + "");
					}
				} else if (day == currentDay && day == selectedDay && month == selectedMonth) {
					text = day + "";
					if (dataListener != null) {
						dataListener.onDayInfo("排卵日-记录", "" + selectedYear, "" + selectedMonth, day + "");
					}
				} else if (day == currentDay && currentDay != selectedDay && currentMonth == month && currentYear == selectedYear) {
					text = "今";
					startX = (int) (column * cellWidth + (cellWidth - paint.measureText(text)) / 2);
				}
				if (day == selectedDay) {
					paint.setStrokeWidth(ovulationColor);
					canvas.drawText(text, startX, startY, paint);
				} else
					canvas.drawText(text, startX, startY, paint);
			}
			// 安全期
			else if (Math.abs(surplus) < 100) {
				if (month == selectedMonth) {
					if (!safeDays.contains(day))
						safeDays.add(day);
				}

				drawSelectedBorder(canvas, day, centerX, centerY, safeColor);

				paint.setColor(safeColor);
				paint.setStyle(Paint.Style.FILL);
				if (day == selectedDay && day != currentDay) {
					text = day + "";
					if (dataListener != null && month == selectedMonth) {
						dataListener.onDayInfo("安全期-记录", "" + selectedYear, "" + selectedMonth, day + "");
					}
				} else if (day == currentDay && currentDay == selectedDay && currentMonth == selectedMonth && currentYear == selectedYear) {
					text = "今";
					startX = (int) (column * cellWidth + (cellWidth - paint.measureText(text)) / 2);
					if (dataListener != null && month == selectedMonth) {
						dataListener.onDayInfo("安全期-记录", "" + selectedYear, "" + selectedMonth, day + "");
					}
				} else if (day == currentDay && day == selectedDay && month == selectedMonth) {
					text = day + "";
					if (dataListener != null) {
						dataListener.onDayInfo("安全期-记录", "" + selectedYear, "" + selectedMonth, day + "");
					}
				} else if (day == currentDay && currentDay != selectedDay && currentMonth == month && currentYear == selectedYear) {
					text = "今";
					startX = (int) (column * cellWidth + (cellWidth - paint.measureText(text)) / 2);
				}
				if (day == selectedDay) {
					paint.setStrokeWidth(safeColor);
					canvas.drawText(text, startX, startY, paint);
				} else
					canvas.drawText(text, startX, startY, paint);
			} else {
				// Outside ±99 the day is still added to safeDays but drawn grey, and the no-record
				// label goes out only when it is the selected day and no swipe is in progress.
				if (month == selectedMonth) {
					if (!safeDays.contains(day))
						safeDays.add(day);
				}

				drawSelectedBorder(canvas, day, centerX, centerY, Color.GRAY);

				paint.setColor(Color.GRAY);
				paint.setStyle(Paint.Style.FILL);
				if (dataListener != null && month == selectedMonth && translateX == 0f && day == selectedDay) {
					dataListener.onDayInfo("无记录", "" + selectedYear, "" + selectedMonth, day + "");
				}
				if (day == selectedDay) {
					paint.setStrokeWidth(safeColor);
					canvas.drawText(text, startX, startY, paint);
				} else
					canvas.drawText(text, startX, startY, paint);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Outlines the selected cell, inset 2 px on each side, in the phase colour, and does nothing
	 * for other days. It leaves the paint in STROKE, so each caller sets FILL before it draws
	 * text.
	 */
	private void drawSelectedBorder(Canvas canvas, int day, int centerX, int centerY, int color) {
		if (day == selectedDay) {
			paint.setColor(color);
			paint.setStyle(Paint.Style.STROKE);
			float selectedLeft = centerX - cellWidth / 2 + 2;
			float selectedTop = centerY - cellHeight / 2 + 2;
			float selectedRight = centerX + cellWidth / 2 - 2;
			float selectedBottom = centerY + cellHeight / 2 - 2;
			canvas.drawRect(selectedLeft, selectedTop, selectedRight, selectedBottom, paint);
		}
	}

	/**
	 * 判断滚动后是否切换页面
	 */
	private void settleScroll() {
		// Fling velocity in px/s, truncated to int; any nonzero value picks the page by its sign
		// alone. With no velocity the half-page rule applies: for pageWidth 1080, an offset of 400
		// is under 540 and snaps back to 0, 700 snaps to 1080 and picks the previous month, and
		// -700 snaps to -1080 and picks the next month.
		float velocity = 0;
		if (velocityTracker != null) {
			velocityTracker.computeCurrentVelocity(1000);
			velocity = (int) velocityTracker.getXVelocity();

			// Releasing the tracker here makes the next gesture obtain a fresh one in
			// onInterceptTouch or onDragMove.
			if (velocityTracker != null) {
				velocityTracker.recycle();
				velocityTracker = null;
			}
		}

		// Stops any running animation so the new snap starts from the committed offset.
		scroller.abortAnimation();

		int scrollX;
		if (velocity > 0) {
			scrollX = ((int) scrollOffset / pageWidth + 1) * pageWidth; // 大于0向右翻一页
			pendingDirection = -1;
		} else if (velocity < 0) {
			scrollX = ((int) scrollOffset / pageWidth - 1) * pageWidth; // 小于0向左翻一页
			pendingDirection = 1;
		} else if (scrollOffset > 0) {
			if (Math.abs(scrollOffset % pageWidth) < pageWidth / 2) {
				scrollX = ((int) scrollOffset / pageWidth) * pageWidth; // 小于pageWidth/2，不翻页
				pendingDirection = 0;
			} else {
				scrollX = ((int) scrollOffset / pageWidth + 1) * pageWidth; // 不小于pageWidth/2，翻到前一页
				pendingDirection = -1;
			}
		} else {
			if (Math.abs(scrollOffset % pageWidth) < pageWidth / 2) {
				scrollX = ((int) scrollOffset / pageWidth) * pageWidth; // 小于pageWidth/2，不翻页
				pendingDirection = 0;
			} else {
				scrollX = ((int) scrollOffset / pageWidth - 1) * pageWidth; // 不小于pageWidth/2，翻到后一页
				pendingDirection = 1;
			}
		}

		int startX = (int) scrollOffset;
		// setFinalX pins the end of the animation to the snapped page position.
		scroller.startScroll(startX, 0, scrollX, 0, scrollDuration);
		scroller.setFinalX(scrollX);

		// Leads to computeScroll on the next frame, which drives the animation.
		postInvalidate();

	}

	/**
	 * Scroller状态改变后在UI线程执行滚动
	 */
	@Override
	public void computeScroll() {
		super.computeScroll();

		// On each animation frame the scroller position is copied into scrollOffset and
		// translateX, and onDraw shifts the pages by it.
		if (scroller.computeScrollOffset()) {
			scrollOffset = scroller.getCurrX();
			translateX = -scrollOffset;
			// When the animation ends the direction is reported and all offsets return to zero;
			// nothing here changes the selected month, so the centre page snaps back unless the
			// listener changes the date.
			if (scroller.isFinished()) {
				switch (pendingDirection) {
				case -1:
					if (pageListener != null)
						pageListener.onPageChanged(0);
					break;
				case 1:
					if (pageListener != null)
						pageListener.onPageChanged(1);
					break;
				case 0:
				default:
					break;
				}
				pendingDirection = 0;
				translateX = 0;
				scrollOffset = 0;
			}

			postInvalidate();
		}
	}

	/**
	 * x and y are in this view's coordinates: with 150 by 150 cells, a tap at (320, 460) gives
	 * column 2, row 3. Positions past the 6 by 7 grid and empty cells are ignored, and the touch
	 * listener catches IndexOutOfBoundsException around this call for negative positions.
	 */
	protected void onCellClick(float x, float y) {
		// Until measureCells has run the cell size is zero, and dividing by it would throw.
		if (cellHeight == 0 || cellWidth == 0) {
			return;
		}
		int row = (int) y / cellHeight;
		int column = (int) x / cellWidth;

		/* 点击位置在日期网格内且该格有日期 */
		if (row < 6 && column < 7 && dayGrid[row][column] != 0) {
			setSelectedDate(selectedYear, selectedMonth, dayGrid[row][column]);
			invalidate();
			if (dateClickListener != null) {
				dateClickListener.onDateClick();
			}
		}
	}

	/**
	 * Returns the live list, not a copy, holding whatever the last draw of the selected month put
	 * there; the other two list getters work the same way.
	 */
	public List<Integer> getAnList() {
		return safeDays;
	}

	public int getCellHeight() {
		// The height comes from the screen width less 20 dp, not from this view's width. The pixel
		// width is turned into dp and back again: a density of 3.0 truncates to 3 and is used,
		// while 2.75 truncates to 2, which is not above 2, so 2.75 is used unchanged.
		float cellWidth2 = (AppConfig.screenWidth - DensityUtil.dpToPx(20f)) / 7;
		float density = AppConfig.density;
		return DensityUtil.dpToPx((int) (cellWidth2 / ((int) density > 2 ? (int) density : density)));
	}

	public List<Integer> getJingList() {
		return periodDays;
	}

	public List<Integer> getLuanList() {
		return ovulationDays;
	}

	public int getSelectedDay() {
		return selectedDay;
	}

	public int getSelectedMonth() {
		return selectedMonth;
	}

	public int getSelectedYear() {
		return selectedYear;
	}

	/**
	 * 绘制该月布局
	 * 
	 * @param year
	 *            年
	 * @param month
	 *            月
	 * @param today
	 *            日
	 * @param canvas
	 */
	protected void drawMonth(int year, int month, int today, Canvas canvas) {
		int row = -1;
		int column = -1;
		// Only the selected month rebuilds dayGrid; the neighbouring pages draw without touching
		// it, so taps always map into the selected month.
		if (month == selectedMonth) {
			dayGrid = new int[6][7];
		}
		int daysInMonth = DateUtils.daysInMonth(year, month);
		// The offset is treated as one-based, since position = date + offset - 1: with offset 4,
		// day 1 lands at position 3 (row 0, column 3) and day 11 at position 13 (row 1, column 6).
		int offset = DateUtils.firstDayOfWeek(year, month);
		for (int date = 0; date < daysInMonth; date++) {
			int day = date + offset - 1; // 转换为日历上的位置
			column = day % 7;
			row = day / 7;

			if (month == selectedMonth) {
				dayGrid[row][column] = date + 1;
			}

			// date is zero-based, so date < currentDay includes today: days up to and including
			// today go to drawOtherMonthDay, and later days go to drawDay.
			if (year < currentYear || year == currentYear && month < currentMonth || year == currentYear && month == currentMonth && date < currentDay) {
				drawOtherMonthDay(year, month, row, column, date + 1, canvas);
			} else {
				drawDay(year, month, today, row, column, date + 1, canvas);
			}

			// 显示年月和周数
			if (titleView != null) {
				titleView.setText(selectedYear + "年" + (selectedMonth + 1) + "月");
			}
			if (weekView != null)
				weekView.setText("第" + selectedWeek + "周");

			// Only the selected month records selectedRect and selectedWeek; here today is the
			// selectedDay that onDraw passes in.
			if (date + 1 == today && month == selectedMonth) {
				selectedRect.left = column * cellWidth;
				selectedRect.top = row * cellHeight;
				selectedRect.right = column * cellWidth + cellWidth;
				selectedRect.bottom = row * cellHeight + cellHeight;
				selectedWeek = row + 1;
			}

			// The icons are drawn after the day so they sit on top of its tint.
			drawDiaryIcon(row, column, date + 1, canvas);
			drawLoveIcon(row, column, date + 1, canvas);
		}

	}

	/**
	 * Reuses the lists when they already exist, so lists handed out by the getters remain the
	 * objects that later draws fill.
	 */
	protected void clearDayLists() {
		if (safeDays == null)
			safeDays = new ArrayList<Integer>();
		else
			safeDays.clear();

		if (periodDays == null)
			periodDays = new ArrayList<Integer>();
		else
			periodDays.clear();
		if (ovulationDays == null)
			ovulationDays = new ArrayList<Integer>();
		else
			ovulationDays.clear();

	}

	protected void measureCells() {
		// Rounds width / 7 half up: a width of 1080 gives 154.29 + 0.5, so 154, and circleRadius
		// is then 154 * 7 / 27 in integer math, which is 39.
		cellWidth = (int) (Float.parseFloat(String.valueOf(getWidth())) / 7 + 0.5f);
		cellHeight = getCellHeight();
		circleRadius = cellWidth * 7 / 27;
	}

	/**
	 * 判断上下滚动与左右滚动，左右滚动拦截给界面，上下滚动给ScrollView
	 */
	protected boolean onInterceptTouch(MotionEvent event) {
		// Once a horizontal drag has been claimed, every move goes straight on to onDragMove.
		if (event.getAction() == MotionEvent.ACTION_MOVE && dragState != 0) {
			return true;
		}

		// Events fed to the tracker here supply the velocity that settleScroll reads on release.
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(event);
		float curX = event.getX();
		float curY = event.getY();

		switch (event.getAction()) {
		case MotionEvent.ACTION_MOVE:
			int deltaX = (int) Math.abs(downX - curX);
			int deltaY = (int) Math.abs(downY - curY);
			if (deltaX == 0 && deltaY == 0) {
				return false;
			}
			// Movement under 3 dp on both axes is treated as jitter and not claimed.
			if (deltaX < DensityUtil.dpToPx(3f) && deltaY < DensityUtil.dpToPx(3f)) {
				return false;
			}
			// Motion that is mainly horizontal claims the drag unless the gesture is already
			// locked vertical; motion that is mainly vertical locks it, so later horizontal drift
			// cannot take the gesture from the scroll view.
			if (deltaX >= deltaY && touchDirection != 1) {
				if (dragState == 0) {
					dragState = 1;
				}
			} else if (touchDirection == 0) {
				touchDirection = 1;
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			boolean res = dragState != 0;
			dragState = 0;
			return res;
		case MotionEvent.ACTION_DOWN:
			// downX and downY are also read by the tap check in the scroll view's touch listener,
			// which works in the same coordinates.
			downX = curX;
			downY = curY;
			// A touch that lands while the snap animation is running is claimed at once.
			dragState = !scroller.isFinished() ? 1 : 0;
			touchDirection = 0;
			break;
		case MotionEvent.ACTION_UP:
			res = dragState != 0;
			dragState = 0;
			return res;
		}

		return dragState != 0;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Turns on anti-aliasing and bitmap filtering for everything drawn in this pass.
		canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
		// Recomputed on every frame, so the cell size follows the current width.
		measureCells();

		// 设置日期大小
		paint.setTextSize(daySize * displayMetrics.scaledDensity);
		// Neighbouring months: January steps back to December of the previous year; a selected
		// last day of the month maps to the neighbour's last day (the 31st of March becomes
		// February's last day); otherwise only the month changes.
		int year = selectedYear;
		int month = selectedMonth;
		int today = selectedDay;

		// 绘制前一个月
		if (month == 0) {
			year = selectedYear - 1;
			month = 11;
		} else if (DateUtils.daysInMonth(year, month) == today) {
			month = month - 1;
			today = DateUtils.daysInMonth(year, month);
		} else {
			month = month - 1;
		}
		canvas.save();
		// translateX is minus the offset, so the previous page sits one pageWidth to the left, the
		// next page one pageWidth to the right, and all three move with the finger.
		canvas.translate(-translateX - pageWidth, 0);
		drawMonth(year, month, today, canvas);
		canvas.restore();

		// 绘制当前月
		canvas.save();
		canvas.translate(-translateX, 0);
		drawMonth(selectedYear, selectedMonth, selectedDay, canvas);
		canvas.restore();

		// 绘制下一个月
		year = selectedYear;
		month = selectedMonth;
		today = selectedDay;
		if (month == 11) {
			year = selectedYear + 1;
			month = 0;
		} else if (DateUtils.daysInMonth(year, month) == today) {
			month = month + 1;
			today = DateUtils.daysInMonth(year, month);
		} else {
			month = month + 1;
		}
		canvas.save();
		canvas.translate(-translateX + pageWidth, 0);
		drawMonth(year, month, today, canvas);
		canvas.restore();
	}

	/**
	 * 获得宽度
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		// pageWidth equals the view width, so a full swipe moves exactly one month.
		pageWidth = getWidth();
		super.onLayout(changed, left, top, right, bottom);
		int[] location = new int[2];
		getLocationOnScreen(location);
		int[] parentScrollLocation = new int[2];
		if (parentScrollView != null) {
			parentScrollView.getLocationOnScreen(parentScrollLocation);
			// headerOffset only grows, keeping the largest distance seen across layouts.
			if (headerOffset < location[1] - parentScrollLocation[1]) {
				headerOffset = location[1] - parentScrollLocation[1];
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	/**
	 * Returns false; on ACTION_UP with no claimed drag the touch listener returns this value, so
	 * the scroll view still handles the release itself.
	 */
	public boolean onGestureEnd() {
		return false;
	}

	/**
	 * 移动到前一月
	 */
	public void selectPreviousMonth() {
		// Clearing first makes the next draw rebuild the phase lists for the new month.
		clearDayLists();

		int year = selectedYear;
		int month = selectedMonth;
		int today = selectedDay;
		if (month == 0) {
			year = selectedYear - 1;
			month = 11;
		} else if (DateUtils.daysInMonth(year, month) == today) {
			month = month - 1;
			today = DateUtils.daysInMonth(year, month);
		} else {
			month = month - 1;
		}
		// Clamps a day that the target month lacks: the 30th of March goes to February's last day,
		// while the 31st of January takes the year-change branch and becomes the 31st of December.
		today = Math.min(today, DateUtils.daysInMonth(year, month));
		setSelectedDate(year, month, today);
		invalidate();
	}

	@Override
	public boolean performClick() {
		return super.performClick();
	}

	/**
	 * 移动到下一月
	 */
	public void selectNextMonth() {
		clearDayLists();

		int year = selectedYear;
		int month = selectedMonth;
		int today = selectedDay;
		if (month == 11) {
			year = selectedYear + 1;
			month = 0;
		} else if (DateUtils.daysInMonth(year, month) == today) {
			month = month + 1;
			today = DateUtils.daysInMonth(year, month);
		} else {
			month = month + 1;
		}
		// The 30th of January becomes February's last day, and the 31st of December becomes the
		// 31st of January of the next year.
		today = Math.min(today, DateUtils.daysInMonth(year, month));
		setSelectedDate(year, month, today);
		invalidate();
	}

	/**
	 * This setter and the other empty setters below accept a value that has no effect on drawing.
	 */
	public void setRows(int rows) {
	}

	public void setmCircleColor(int mCircleColor) {
	}

	public void setmCircleRadius(int mCircleRadius) {
	}

	public void setmCurrentColor(int mCurrentColor) {
	}

	/**
	 * dayColor is used only for the number drawn on recorded period days.
	 */
	public void setmDayColor(int mDayColor) {
		this.dayColor = mDayColor;
	}

	/**
	 * Takes effect on the next draw, since nothing here requests a redraw.
	 */
	public void setmDaySize(int mDaySize) {
		this.daySize = mDaySize;
	}

	public void setmSelectBGColor(int selectBGColor) {
	}

	public void setmSelectDayColor(int mSelectDayColor) {
	}

	/**
	 * No range check and no redraw; callers invalidate after calling it.
	 */
	protected void setSelectedDate(int year, int month, int day) {
		selectedYear = year;
		selectedMonth = month;
		selectedDay = day;
	}

	public void initView() {
		scroller = new Scroller(getContext());
		// The ovulation icon is scaled to half size, and the love and diary icons to two thirds.
		Matrix matrix = new Matrix();
		matrix.postScale(0.66f, 0.66f);
		Matrix matrix1 = new Matrix();
		matrix1.postScale(0.5f, 0.5f);
		// On a new instance all three icons are null, so they are loaded and scaled here.
		if (luanIcon == null || loveIcon == null || diaryIcon == null) {
			luanIcon = ((BitmapDrawable) getResources().getDrawable(R.drawable.icon_luan)).getBitmap();
			luanIcon = Bitmap.createBitmap(luanIcon, 0, 0, luanIcon.getWidth(), luanIcon.getHeight(), matrix1, true);
			loveIcon = ((BitmapDrawable) getResources().getDrawable(R.drawable.icon_record_love)).getBitmap();
			loveIcon = Bitmap.createBitmap(loveIcon, 0, 0, loveIcon.getWidth(), loveIcon.getHeight(), matrix, true);
			diaryIcon = ((BitmapDrawable) getResources().getDrawable(R.drawable.icon_record_diary)).getBitmap();
			diaryIcon = Bitmap.createBitmap(diaryIcon, 0, 0, diaryIcon.getWidth(), diaryIcon.getHeight(), matrix, true);
		}
		luanIconRect = new Rect(0, 0, luanIcon.getWidth(), luanIcon.getHeight());
		loveIconRect = new Rect(0, 0, loveIcon.getWidth(), loveIcon.getHeight());
		diaryIconRect = new Rect(0, 0, diaryIcon.getWidth(), diaryIcon.getHeight());
		displayMetrics = getResources().getDisplayMetrics();

		Calendar calendar = Calendar.getInstance();
		paint = new Paint();
		// Starting stroke width; drawOtherMonthDay subtracts the current stroke width from its
		// text x.
		paint.setStrokeWidth(2);
		currentYear = calendar.get(Calendar.YEAR);
		currentMonth = calendar.get(Calendar.MONTH);
		currentDay = calendar.get(Calendar.DATE);
		clearDayLists();

		// Default anchor of 08:00 local time today, so before any data arrives today is cycle day
		// 0. Calendar months are zero-based while the MM pattern is one-based, hence the +1, and
		// both parts are zero-padded: month index 2 and day 5 give "03" and "05".
		try {
			int month = currentMonth + 1;
			int day = currentDay;
			String smonth = "";
			if (month < 10) {
				smonth = "0" + month;
			} else {
				smonth = month + "";
			}
			String sday = "";
			if (day < 10) {
				sday = "0" + day;
			} else {
				sday = day + "";
			}
			String s = currentYear + "" + smonth + "" + sday + "";
			SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
			java.util.Date date = formatter.parse(s + "080000");
			startTime = date.getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}

		// The view starts with today selected.
		setSelectedDate(currentYear, currentMonth, currentDay);
	}

	/**
	 * 日期点击回调
	 * 
	 * @param onDateClick
	 *            日期点击回调对象
	 */
	public void setDateClick(OnDateClickListener onDateClick) {
		this.dateClickListener = onDateClick;
	}

	/**
	 * Needs setParentScrollView to have run first, because weekDateView is dereferenced here
	 * without a null check; this view itself is not invalidated.
	 */
	public void setLoveDays(List<String> daysHasThingList) {
		this.loveDays = daysHasThingList;
		weekDateView.invalidate();
	}

	public void setDiaryDays(List<String> daysHasThingList) {
		this.diaryDays = daysHasThingList;
		if (weekDateView != null)
			weekDateView.invalidate();
	}

	/**
	 * If this is called before setParentScrollView, only this view keeps the listener.
	 */
	public void setOnPageChangeListener(OnPageChangeListener listener) {
		pageListener = listener;
		// The pinned week strip pages the month the same way.
		if (weekDateView != null) weekDateView.setOnPageChangeListener(listener);
	}

	/**
	 * 绑定父ScrollView
	 */
	public void setParentScrollView(final CustomScrollView parentScrollView, final WeekDayView weekDayView, WeekDateView weekDateView, final View bottomBlankView) {
		this.parentScrollView = parentScrollView;
		parentScrollView.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				// While the week strip is pinned it takes over every touch.
				if (MonthDateView.this.weekDateView.getVisibility() == View.VISIBLE) {
					return MonthDateView.this.weekDateView.handleTouch(event);
				}

				if (event.getAction() == MotionEvent.ACTION_UP) {
					int upX = (int) event.getX();
					int upY = (int) event.getY();

					// A release within 10 px of the press counts as a tap. Event coordinates are
					// relative to the scroll container, so the midpoint of press and release is
					// moved into this view's coordinates by the difference between the two screen
					// tops.
					if (Math.abs(upX - downX) < 10 && Math.abs(upY - downY) < 10) {
						performClick();
						int[] mLocationOnScreen = new int[2];
						getLocationOnScreen(mLocationOnScreen);
						int[] parentScrollViewLocationOnScreen = new int[2];
						parentScrollView.getLocationOnScreen(parentScrollViewLocationOnScreen);
						try {
							onCellClick((upX + downX) / 2, (upY + downY) / 2 - mLocationOnScreen[1] + parentScrollViewLocationOnScreen[1]);
						} catch (IndexOutOfBoundsException e) {
							e.printStackTrace();
						}
					}

					onGestureEnd();
				}

				// Otherwise the event goes through the same swipe detection used for interception,
				// and a claimed event is consumed so the scroll view does not also scroll.
				if (onInterceptTouch(event)) {
					onDragMove(event);
					return true;
				} else {
					if (event.getAction() == MotionEvent.ACTION_UP) {
						return onGestureEnd();
					}
					return false;
				}

			}
		});

		this.weekDateView = weekDateView;
		this.weekDateView.setMonthDateView(this);
		// The pinned strip is one cell tall.
		this.weekDateView.getLayoutParams().height = getCellHeight();
		// 设置滑动监听
		parentScrollView.setOnScrollListener(new CustomScrollView.OnScrollChangeListener() {
			@Override
			public void onScrollStateChanged(int scrollState) {
				if (scrollState != 0) {
					onGestureEnd();
				}
			}

			@Override
			public void onScrolled(int top) {
				// Each threshold fires 30 dp early: with headerOffset 300 and 30 dp = 90 px, the
				// weekday header shows once top exceeds 210. The week strip shows once the
				// selected row's top has also scrolled past, and the spacer once the last row has.
				if (top > headerOffset - DensityUtil.dpToPx(30f)) {
					weekDayView.setVisibility(View.VISIBLE);
				} else {
					weekDayView.setVisibility(View.GONE);
				}
				if (top > selectedRect.top + headerOffset - DensityUtil.dpToPx(30f)) {
					MonthDateView.this.weekDateView.setVisibility(View.VISIBLE);
				} else {
					MonthDateView.this.weekDateView.setVisibility(View.GONE);
				}
				if (top > headerOffset + MonthDateView.this.getHeight() - DensityUtil.dpToPx(30f) - MonthDateView.this.getCellHeight()) {
					bottomBlankView.setVisibility(View.VISIBLE);
				} else {
					bottomBlankView.setVisibility(View.GONE);
				}
			}
		});
	}

	public void setRhythmData(int cycleLength, int periodLength, int mSelYear, int mSelMonth, int mSelDay) {
		// cycleLength is static, so this changes the cycle for every instance and for
		// getNextRhythm.
		MonthDateView.cycleLength = cycleLength;
		this.periodLength = periodLength;
		try {
			// The month is formatted as given, with no +1, so the MM pattern reads it as a
			// one-based month.
			int month = mSelMonth;
			int day = mSelDay;
			String smonth = "";
			if (month < 10) {
				smonth = "0" + month;
			} else {
				smonth = month + "";
			}
			String sday = "";
			if (day < 10) {
				sday = "0" + day;
			} else {
				sday = day + "";
			}
			String s = mSelYear + "" + smonth + "" + sday + "";
			SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
			java.util.Date date = formatter.parse(s + "080000");
			startTime = date.getTime();
			// If the database holds a record, loadRhythmRecord replaces the startTime just parsed,
			// so the date passed in counts only when there is no record.
			loadRhythmRecord();
			invalidate();
			if (weekDateView != null)
				weekDateView.invalidate();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public void setTextView(TextView titleView, TextView weekView) {
		this.titleView = titleView;
		this.weekView = weekView;
		invalidate();
	}

	public void setTodayToView() {
		setSelectedDate(currentYear, currentMonth, currentDay);
		invalidate();
	}

	public void setOnDayDataListener(OnDayDataListener listener) {
		dataListener = listener;
	}

	public void loadRhythmRecord() {
		try {
			// Takes the newest record by record_time, at most one row.
			QueryBuilder queryBuilder = OrmUtils.prepareBuilder(RhythmRecord.class);
			queryBuilder.orderBy("record_time", false);
			queryBuilder.limit(1L);
			List<RhythmRecord> recordList = queryBuilder.query();
			// With no record, startTime is left as it was.
			if (recordList != null && recordList.size() > 0) {
				latestRecord = recordList.get(0);
				// If the last record is at least cycleLength - periodLength days old (23 days for
				// 28 and 5), the next cycle is anchored at midnight tomorrow. drawDay samples each
				// date at 10:01:01, so tomorrow gives floor(0.42) = 0 and today floor(-0.58) = -1,
				// which folds to day 27.
				if (System.currentTimeMillis() - latestRecord.record_time >= (cycleLength - periodLength) * RhythmRecordManager.DAY_MILLIS) {
					MonthDateView.calendar.set(MonthDateView.currentYear, MonthDateView.currentMonth, MonthDateView.currentDay, 10, 1, 1);
					MonthDateView.calendar.add(Calendar.DATE, 1);
					MonthDateView.calendar.set(Calendar.HOUR_OF_DAY, 0);
					MonthDateView.calendar.set(Calendar.MINUTE, 0);
					MonthDateView.calendar.set(Calendar.SECOND, 0);
					MonthDateView.calendar.set(Calendar.MILLISECOND, 0);
					startTime = MonthDateView.calendar.getTimeInMillis();
				} else {
					// Otherwise the record is taken as the last period day: with periodLength 5,
					// day 0 falls four days before it.
					startTime = latestRecord.record_time - (periodLength - 1) * RhythmRecordManager.DAY_MILLIS;
					// A start that would lie in the future is replaced by the midnight-tomorrow
					// anchor as well.
					if (startTime > System.currentTimeMillis()) {
						MonthDateView.calendar.set(MonthDateView.currentYear, MonthDateView.currentMonth, MonthDateView.currentDay, 10, 1, 1);
						MonthDateView.calendar.add(Calendar.DATE, 1);
						MonthDateView.calendar.set(Calendar.HOUR_OF_DAY, 0);
						MonthDateView.calendar.set(Calendar.MINUTE, 0);
						MonthDateView.calendar.set(Calendar.SECOND, 0);
						MonthDateView.calendar.set(Calendar.MILLISECOND, 0);
						startTime = MonthDateView.calendar.getTimeInMillis();
					}

				}
			}
			invalidate();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 响应ScrollView中MonthDateView的Touch
	 */
	protected void onDragMove(MotionEvent event) {
		// if settling, ignore touch evt
		if (scroller.computeScrollOffset()) {
			return;
		}
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(event);
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// downX is normally set by onInterceptTouch, because on ACTION_DOWN this method runs
			// only while the snap animation is running, and then it returns before reaching here.
			downX = event.getX();
			break;
		case MotionEvent.ACTION_MOVE:
			// The pages follow the finger from the committed offset, with translateX truncated to
			// whole pixels.
			translateX = -(int) (scrollOffset + event.getX() - downX);
			break;
		case MotionEvent.ACTION_UP:
			// The displacement is committed only on release, and settleScroll then snaps to a page
			// from this offset.
			scrollOffset = scrollOffset + event.getX() - downX;
			settleScroll();
			break;
		}

		postInvalidate();
	}
}
