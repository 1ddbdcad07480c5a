/*
 * Carries one timer start between AlarmTimer and AlarmTimerService, either as a Parcelable extra
 * or as a URI string. Both forms hold only id, duration and action. The listener stays in the
 * local object, so any copy rebuilt from a Parcel or a URI has a null listener.
 */
package com.lanlemex.service;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * 短时闹钟控制服务的调用实体
 * 
 */
public class AlarmTimerEntity implements Parcelable 
{
	int id;
	long timeMillis;
	public String timerAction;
	
	AlarmTimer.OnTimeExpiredListener listener;
	
	public AlarmTimerEntity(int id, long timeMillis, String timerAction, AlarmTimer.OnTimeExpiredListener listener) 
	{
		this.id = id;
		this.timeMillis = timeMillis;
		this.timerAction = timerAction;
		this.listener = listener;
	}
	
	/**
	 * 比较两个timer实体对象是否 相等
	 */
	public boolean entityEquals(AlarmTimerEntity other) 
	{
		if(other==null) {
			return false;
		}
		
		if(this.timerAction==null) {
			return false;
		}
		
		// Identity is the action string alone; id and duration are not compared.
		return this.timerAction.equals(other.timerAction);
		
	}
	
	/**
	 * 将entity参数转换到对象的Uri
	 */
	public String toUri()
	{
		return String.format("entity://timer?id=%d&tm=%s&ta=%s", id, Long.toString(timeMillis), timerAction);
	}
	
	/*
	 * 根据uri格式还原entity对象, 在对象还原后，entity的listner会被设置为null，由调用方不自行设置
	 */
	public static AlarmTimerEntity fromUri(Uri uri)
	{
		AlarmTimerEntity entity = null;
		try 
		{
			int id = Integer.parseInt(uri.getQueryParameter("id"));
			long timeMillis = Long.parseLong(uri.getQueryParameter("tm"));
			String timerAction = uri.getQueryParameter("ta");
			entity = new AlarmTimerEntity(id, timeMillis, timerAction, null);
			
		} catch (Exception e) {
		}
		return entity;
	}
	
	@Override
	public int describeContents() 
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) 
	{
		// The write order here must match the read order in the Parcel constructor.
		out.writeInt(id);
		out.writeLong(timeMillis);
		out.writeString(timerAction);
	}
	
	public AlarmTimerEntity(Parcel in) 
	{
		id = in.readInt();
		timeMillis = in.readLong();		
		timerAction = in.readString();
	}

	public static final Parcelable.Creator<AlarmTimerEntity> CREATOR = new Parcelable.Creator<AlarmTimerEntity>() 
	{
	       public AlarmTimerEntity createFromParcel(Parcel in) 
	       {
	           return new AlarmTimerEntity(in);
	       }

	       public AlarmTimerEntity[] newArray(int size) 
	       {
	           return new AlarmTimerEntity[size];
	       }
	};
}
