/*
 * Keeps a local SQLite table of channels. createTableSql gives the schema and saveChannels
 * replaces every row with a given list. getAllChannels, getChannelById and the two update methods
 * read or change rows through the shared database returned by DbManager. Rows map to ChannelEntity
 * by column name, and boolean flags are kept as 0 or 1 integers. Every method is static and the
 * only shared value is the table name, so the table from createTableSql must exist before any
 * other call.
 */
package com.evrovan.qudu.read.dao;

import android.content.ContentValues;
import android.database.Cursor;

import com.evrovan.qudu.read.model.ChannelEntity;
import com.evrovan.qudu.utils.Logger;
import com.evrovan.qudu.base.database.DbManager;

import java.util.ArrayList;
import java.util.List;

public class WeixinChannelDao
{

	/**
	 * Table name used by the schema and by every query and update below.
	 */
	private static final String WEIXIN_CHANNEL_TABLE = "weixin_channel";
	
	
	 /**
	  * Builds a CREATE TABLE IF NOT EXISTS statement, so running it on an existing table changes
	  * nothing. Ids default to -1 and the three flag columns default to 0 when an insert leaves
	  * them out.
	  */
	 public static String createTableSql()
	    {
	        StringBuffer ret = new StringBuffer();
	        ret.append("CREATE TABLE IF NOT EXISTS ").append(WEIXIN_CHANNEL_TABLE)
	        .append(" (_id INTEGER PRIMARY KEY AUTOINCREMENT,")
	            .append("channelId").append(" INTEGER default -1 , ")
	            .append("channelSubid").append(" INTEGER default -1 , ")
	            .append("channelName").append(" TEXT , ")
	            .append("channelType").append(" TEXT , ")
	            .append("channelSelect").append(" INTEGER default 0 , ")
	            .append("isDragEnable").append(" INTEGER default 0 , ")
	            .append("isShowTips").append(" INTEGER default 0")
	            .append(")");
	        return ret.toString();
	    }
	    
	    /**
	     * Reads every row in whatever order the database returns, since no ORDER BY is given.
	     * Returns null rather than an empty list when the table is empty or the query throws, so
	     * callers must check for null.
	     */
	    public static ArrayList<ChannelEntity> getAllChannels()
	    {
	        Cursor cursor = null;
	        ArrayList<ChannelEntity> recordList = null;
	        try
	        {
	            cursor = DbManager.getDatabase().query(WEIXIN_CHANNEL_TABLE, //table
	                        null, //columns
	                        null, //selection
	                        null, //selection args
	                        null, //group by
	                        null, //having
	                        null);//order by
	            // moveToFirst puts the cursor on row 0, and each pass of the loop ends with
	            // moveToNext, so count passes visit each row once.
	            if (null != cursor && cursor.moveToFirst())
	            {
	                int count = cursor.getCount();
	                recordList = new ArrayList<ChannelEntity>();
	                for (int i = 0; i < count; i++)
	                {
	                    // Constructor arguments go id, subid, name, select, dragEnable, type,
	                    // showTips. Type comes after the two flags, unlike the table's column
	                    // order, so keep this order when editing.
	                    ChannelEntity weixinEntity = new ChannelEntity(
	                        cursor.getInt(cursor.getColumnIndex("channelId")),
	                        cursor.getInt(cursor.getColumnIndex("channelSubid")),
	                        cursor.getString(cursor.getColumnIndex("channelName")),
	                        cursor.getInt(cursor.getColumnIndex("channelSelect")),
	                        cursor.getInt(cursor.getColumnIndex("isDragEnable")),
	                        cursor.getString(cursor.getColumnIndex("channelType")),
	                        cursor.getInt(cursor.getColumnIndex("isShowTips"))
	                        );
	                    Logger.log(weixinEntity.toString());
	                recordList.add(weixinEntity);
	                cursor.moveToNext();
	                }
	            }
	        }
	        catch (Exception e)
	        {
	            e.printStackTrace();
	        }
	        
	        finally
	        {
	            if (null != cursor)
	            {
	                cursor.close();
	            }
	        }
	        return recordList;
	    }
	    
	    
	    /**
	     * Replaces the stored channels by the list the server sent, so a jump by channel id finds them.
	     */
	    public static void saveChannels(List<ChannelEntity> channels)
	    {
	        // The delete-all and the inserts run in one transaction. There is no catch, so an
	        // exception skips setTransactionSuccessful, endTransaction still runs in finally, and
	        // the exception reaches the caller.
	        DbManager.getDatabase().beginTransaction();
	        try
	        {
	            // A null where clause deletes every row, so afterwards the table holds exactly the
	            // given list, or nothing if the list is empty.
	            DbManager.getDatabase().delete(WEIXIN_CHANNEL_TABLE, null, null);
	            for (ChannelEntity channel : channels)
	            {
	                ContentValues cv = new ContentValues();
	                cv.put("channelId", channel.getId());
	                cv.put("channelSubid", channel.getSubId());
	                cv.put("channelName", channel.getName());
	                cv.put("channelType", channel.getType());
	                // Booleans are stored as 1 or 0, while isShowTips receives the getDotNotify
	                // value unchanged.
	                cv.put("channelSelect", channel.isSelected() ? 1 : 0);
	                cv.put("isDragEnable", channel.isEditable() ? 1 : 0);
	                cv.put("isShowTips", channel.getDotNotify());
	                DbManager.getDatabase().insert(WEIXIN_CHANNEL_TABLE, null, cv);
	            }
	            DbManager.getDatabase().setTransactionSuccessful();
	        }
	        finally
	        {
	            DbManager.getDatabase().endTransaction();
	        }
	    }
	    
	    /**
	     * Matches on channelId alone, so if several rows share an id with different subids, only
	     * the first row the cursor returns is used. Returns null when nothing matches or the query
	     * throws.
	     */
	    public static ChannelEntity getChannelById(int id)
	    {
	        String[] columns = { "channelId",
	                "channelSubid",
	                "channelName",
	                "channelSelect",
	                "isDragEnable",
	                "channelType",
	                "isShowTips"};
	        
	        String selection = "channelId =?";
	        String[] selectionArgs = {id+""};
	        
	        Cursor cursor = null;
	        ChannelEntity channelEntity = null;
	        try
	        {
	            cursor = DbManager.getDatabase().query(WEIXIN_CHANNEL_TABLE,
	                    columns, selection, selectionArgs, null, null, null);
	            if (null != cursor && cursor.getCount() > 0)
	            {
	                // The cursor starts before the first row, so this moveToNext lands on row 0.
	                if (cursor.moveToNext())
	                {
	                	channelEntity = new ChannelEntity(
	                			cursor.getInt(cursor.getColumnIndex("channelId")),
	    	                    cursor.getInt(cursor.getColumnIndex("channelSubid")),
	    	                    cursor.getString(cursor.getColumnIndex("channelName")),
	    	                    cursor.getInt(cursor.getColumnIndex("channelSelect")),
	    	                    cursor.getInt(cursor.getColumnIndex("isDragEnable")),
	    	                    cursor.getString(cursor.getColumnIndex("channelType")),
	    	                    cursor.getInt(cursor.getColumnIndex("isShowTips"))
	                            );
	                }
	            }
	        }
	        catch (Exception e)
	        {
	            channelEntity = null;
	        }
	        finally
	        {
	            if (cursor != null)
	            {
	                cursor.close();
	            }
	        }
	        return channelEntity;
	    }
	    
	    public static void updateShowTips(ChannelEntity channel){
	        // A channel whose id is 3 returns here and nothing is written.
	        if(channel.getId() == 3){
	            return;
	        }
	        
	        ContentValues cv = new ContentValues();
	        cv.put("isShowTips", channel.getDotNotify());
	        // Matches both id and subid, so only that exact row's isShowTips changes.
	        String where = "channelId =? and channelSubid =?";
	        String[] whereArgs = { channel.getId()+"", channel.getSubId()+"" };
	        
	        DbManager.getDatabase().update(WEIXIN_CHANNEL_TABLE, cv, where, whereArgs);
	    }
	    
	    /**
	     * Writes only subid and name. The where clause matches channelId alone, so every row with
	     * that id receives them. Returns true when at least one row changed; an id with no rows
	     * gives a count of 0 and false.
	     */
	    public static boolean updateChannel(ChannelEntity channel)
	    {
	        boolean ret = false;
	        
	        ContentValues cv = new ContentValues();
	        cv.put("channelSubid", channel.getSubId());
	        cv.put("channelName", channel.getName());
	        
	        String where = "channelId =? ";
	        String[] whereArgs = { channel.getId()+"" };
	        
	        int rowCnt = DbManager.getDatabase().update(WEIXIN_CHANNEL_TABLE, cv, where, whereArgs);
	        
	        getAllChannels();
	        ret = rowCnt > 0;
	        return ret;
	    }
	
	
}
