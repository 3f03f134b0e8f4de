/*
 * Holds one timer entry: an hour, minute and second, a week mask, a mode and power, plus display
 * fields. The constructor and setHour add the default zone's whole-hour offset to hour to get
 * localhour, and they record in offset whether this wrapped to the previous day (0), stayed on the
 * same day (1) or wrapped to the next day (2). checkRepeat then rotates the week bit string into
 * repeat by that offset. In mode 2 the constructor also maps a single-bit week to weekDay.
 * checkTimer is separate and fills remainderHour and remainderMin from the clock.
 */
package com.dradafen.usmart.bean;

import android.util.Log;

import com.dradafen.usmart.util.Util;

import java.sql.Timestamp;
import java.util.Date;
import java.util.TimeZone;

public class Schedule {
	public int enable;
	public int sn;
	public int week;
	private int power;
	public int second;
	public int minute;
	public int hour;
	public int mode;
	private int localhour;
	public int remainderHour;
	private int remainderMin;
	public int countSec;
	/**
	 * Always 0, 1 or 2 after the constructor or setHour, and read by checkRepeat and the weekDay
	 * mapping; setOffset can store any value.
	 */
	public int offset;
	public boolean  running;
	public int status;

	/**
	 * checkRepeat reads positions 1 to 7 of this string, so it must hold at least eight
	 * characters.
	 */
	private String bit;

	public long cntTime;
	public boolean repeat[] = { false, false, false, false, false, false,
			false };
	public long time;
	public String name;
	public boolean check = false;
	public String scheduleId;
	public int weekDay;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public long getCntTime() {
		return cntTime;
	}

	public void setCntTime(long cntTime) {
		this.cntTime = cntTime;
	}

	public boolean isCheck() {
		return check;

	}

	public void setCheck(boolean check) {
		this.check = check;
	}

	public int getCountSec() {
		return countSec;
	}

	public void setCountSec(int countSec) {
		this.countSec = countSec;
	}

	public int getLocalhour() {
		return localhour;
	}

	public void setLocalhour(int localhour) {
		this.localhour = localhour;
	}

	public int getRemainderMin() {
		return remainderMin;
	}

	public void setRemainderMin(int remainderMin) {
		this.remainderMin = remainderMin;
	}

	//算定时距离现在的时间
	public void checkTimer() {
		// Date hour and minute getters use the default time zone. The difference uses hour as
		// stored, not localhour. A minute borrow happens only while the hour difference is
		// positive: for 15:10 at 13:40 the result is 2 and -30, which becomes 1 and 30. At 15:40
		// the result is 0 and -30, and it is left as it is.
		Timestamp time = new Timestamp((new Date()).getTime());

		remainderHour = this.hour - time.getHours();
		remainderMin = this.minute - time.getMinutes();
		if (remainderHour > 0 && remainderMin < 0) {
			remainderMin = 60 + remainderMin;
			remainderHour--;
		}
	}

	public int getRemainderHour() {
		return remainderHour;
	}

	public void setRemainderHour(int remainderHour) {
		this.remainderHour = remainderHour;
	}

	public int getOffset() {
		return offset;
	}

	public void setOffset(int offset) {
		this.offset = offset;
	}

	public String getBit() {
		return bit;
	}

	public void setBit(String bit) {
		this.bit = bit;
	}
	
	//星期域
	public int getWeekDay() {
		return weekDay;
	}

	public void setWeekDay(int weekDay) {
		this.weekDay = weekDay;
	}

	/**
	 * Maps characters 1 to 7 of bit onto repeat. With offset 1, character 1 goes to repeat[0] and
	 * characters 2 to 7 go to repeat[6] down to repeat[1]. Offset 2 moves every target one index
	 * up, wrapping 6 to 0, and offset 0 moves every target one index down, wrapping 0 to 6.
	 * Character 7 thus lands in repeat[1], repeat[2] or repeat[0] for offset 1, 2 or 0. Both
	 * callers set offset just before, so one branch rewrites all seven entries.
	 */
	private void checkRepeat() {
		//偏移量为1
		if (offset == 1) {
			// 星期天
			if (bit.substring(1, 2).equals("1")) {
				repeat[0] = true;
			} else {
				repeat[0] = false;
			}
			// 星期六
			if (bit.substring(2, 3).equals("1")) {
				repeat[6] = true;
			} else {
				repeat[6] = false;
			}
			// 星期五
			if (bit.substring(3, 4).equals("1")) {
				repeat[5] = true;
			} else {
				repeat[5] = false;
			}
			// 星期四
			if (bit.substring(4, 5).equals("1")) {
				repeat[4] = true;
			} else {
				repeat[4] = false;
			}
			// 星期三
			if (bit.substring(5, 6).equals("1")) {
				repeat[3] = true;
			} else {
				repeat[3] = false;
			}
			// 星期二
			if (bit.substring(6, 7).equals("1")) {
				repeat[2] = true;
			} else {
				repeat[2] = false;
			}
			// 星期一
			if (bit.substring(7, 8).equals("1")) {
				repeat[1] = true;
			} else {
				repeat[1] = false;
			}
		}
		//偏移量为2
		if (offset == 2) {
			// 星期天
			if (bit.substring(1, 2).equals("1")) {
				repeat[1] = true;
			} else {
				repeat[1] = false;
			}
			// 星期六
			if (bit.substring(2, 3).equals("1")) {
				repeat[0] = true;
			} else {
				repeat[0] = false;
			}
			// 星期五
			if (bit.substring(3, 4).equals("1")) {
				repeat[6] = true;
			} else {
				repeat[6] = false;
			}
			// 星期四
			if (bit.substring(4, 5).equals("1")) {
				repeat[5] = true;
			} else {
				repeat[5] = false;
			}
			// 星期三
			if (bit.substring(5, 6).equals("1")) {
				repeat[4] = true;
			} else {
				repeat[4] = false;
			}
			// 星期二
			if (bit.substring(6, 7).equals("1")) {
				repeat[3] = true;
			} else {
				repeat[3] = false;
			}
			// 星期一
			if (bit.substring(7, 8).equals("1")) {
				repeat[2] = true;
			} else {
				repeat[2] = false;
			}
		}
		//偏移量为0
		if (offset == 0) {
			// 星期天
			if (bit.substring(1, 2).equals("1")) {
				repeat[6] = true;
			} else {
				repeat[6] = false;
			}
			// 星期六
			if (bit.substring(2, 3).equals("1")) {
				repeat[5] = true;
			} else {
				repeat[5] = false;
			}
			// 星期五
			if (bit.substring(3, 4).equals("1")) {
				repeat[4] = true;
			} else {
				repeat[4] = false;
			}
			// 星期四
			if (bit.substring(4, 5).equals("1")) {
				repeat[3] = true;
			} else {
				repeat[3] = false;
			}
			// 星期三
			if (bit.substring(5, 6).equals("1")) {
				repeat[2] = true;
			} else {
				repeat[2] = false;
			}
			// 星期二
			if (bit.substring(6, 7).equals("1")) {
				repeat[1] = true;
			} else {
				repeat[1] = false;
			}
			// 星期一
			if (bit.substring(7, 8).equals("1")) {
				repeat[0] = true;
			} else {
				repeat[0] = false;
			}
		}

	}

	/**
	 * Stores the arguments as given. It also derives localhour and offset from hour, then bit,
	 * repeat and, in mode 2, weekDay from week, in that order, because the later steps read
	 * offset.
	 */
	public Schedule(int enable, int sn, int mode, int week, int hour,
			int minute, int second, int power, int countSec, long cntTime,
			String name) {
		this.enable = enable;
		this.sn = sn;
		this.mode = mode;
		this.week = week;
		// getOffset is today's offset in milliseconds, with daylight saving, as the schedule screen
		// sends it, and the integer division drops half hours. At UTC+8, 28,800,000 / 3,600,000 = 8,
		// so hour 18 gives 26, stored as localhour 2 with offset 2. At UTC+5:30 only 5 hours are added.
		TimeZone tz = TimeZone.getDefault();
		this.hour =hour;
		// 本地时区　时间计算
		localhour = hour + tz.getOffset(System.currentTimeMillis()) / (1000 * 3600);
		// At a zone offset of -5 hours, hour 3 gives -2, stored as localhour 22 with offset 0.
		if (localhour >= 24) {
			localhour = localhour % 24;
			offset = 2;
		} else if (localhour < 0) {
			localhour = 24 + localhour;
			offset = 0;
		} else {
			offset = 1;
		}

		Log.i("Schedule", "sn = " + sn + " 偏移量为 = " + offset + " 本地执行时间为" + localhour);

		this.minute = minute;
		this.second = second;
		this.power = power;
		this.countSec = countSec;
		this.cntTime = cntTime;
		this.name = name;

		// week is narrowed to a byte, so only its low eight bits reach bit; this must precede
		// checkRepeat, which reads bit.
		bit = Util.byteToBit((byte) week);
		checkRepeat();

		// A week of exactly 1, 2, 4, 8, 16, 32 or 64 maps to weekDay 1 to 7 at offset 1. Offset 0
		// moves each result one day back, so 1 gives 7, and offset 2 moves it one day forward, so
		// 64 gives 1. Week 8 gives 4, 3 or 5; any other week, such as 3, leaves weekDay at 0.
		if (mode == 2) {
			if (offset == 1){
				switch (week) {
				case 1:
					weekDay = 1;
					break;
				case 2:
					weekDay = 2;
					break;
				case 4:
					weekDay = 3;
					break;
				case 8:
					weekDay = 4;
					break;
				case 16:
					weekDay = 5;
					break;
				case 32:
					weekDay = 6;
					break;
				case 64:
					weekDay = 7;
					break;
				default:
					break;
				}
			}else if(offset == 0){
				switch (week) {
				case 1:
					weekDay = 7;
					break;
				case 2:
					weekDay = 1;
					break;
				case 4:
					weekDay = 2;
					break;
				case 8:
					weekDay = 3;
					break;
				case 16:
					weekDay = 4;
					break;
				case 32:
					weekDay = 5;
					break;
				case 64:
					weekDay = 6;
					break;
				default:
					break;
				}
			}else if(offset == 2){
				switch (week) {
				case 1:
					weekDay = 2;
					break;
				case 2:
					weekDay = 3;
					break;
				case 4:
					weekDay = 4;
					break;
				case 8:
					weekDay = 5;
					break;
				case 16:
					weekDay = 6;
					break;
				case 32:
					weekDay = 7;
					break;
				case 64:
					weekDay = 1;
					break;
				default:
					break;
				}
			}
			Log.i("Schedule", "sn = " + sn + " 本地执行星期 = " + weekDay + " 本地执行时间 "
					+ localhour + " 本地执行分钟 = " + minute);
		}
	}

	public int getEnable() {
		return enable;
	}

	public void setEnable(int enable) {
		this.enable = enable;
	}

	public int getSn() {
		return sn;
	}

	public void setSn(int sn) {
		this.sn = sn;
	}

	public int getWeek() {
		return week;
	}

	public void setWeek(int week) {
		this.week = week;
	}

	public int getPower() {
		return power;
	}

	public void setPower(int power) {
		this.power = power;
	}

	public int getSecond() {
		return second;
	}

	public void setSecond(int second) {
		this.second = second;
	}

	public int getMinute() {
		return minute;
	}

	public void setMinute(int minute) {
		this.minute = minute;
	}

	public int getHour() {
		return hour;
	}

	/**
	 * Repeats the constructor's localhour and offset step and rebuilds repeat from the current
	 * bit, but it leaves weekDay as it is.
	 */
	public void setHour(int hour) {
		this.hour = hour;
		TimeZone tz = TimeZone.getDefault();
		//本地时区
		localhour = hour + tz.getOffset(System.currentTimeMillis()) / (1000 * 3600);
		if (localhour >= 24) {
			localhour = localhour % 24;
			offset = 2;
		} else if (localhour < 0) {
			localhour = 24 + localhour;
			offset = 0;
		} else {
			offset = 1;
		}

		checkRepeat();

	}

	public int getMode() {
		return mode;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public boolean[] getRepeat() {
		return repeat;
	}

	/**
	 * Stores the caller's array itself; getRepeat likewise returns the live array, so writes
	 * through either change this schedule, and checkRepeat writes into whichever array is current.
	 */
	public void setRepeat(boolean[] repeat) {
		this.repeat = repeat;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public String getScheduleId() {
		return scheduleId;
	}

	public void setScheduleId(String scheduleId) {
		this.scheduleId = scheduleId;
	}

	public boolean isRunning() {
		return running;
	}

	public void setRunning(boolean running) {
		this.running = running;
	}
	
	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}
	
	
}
