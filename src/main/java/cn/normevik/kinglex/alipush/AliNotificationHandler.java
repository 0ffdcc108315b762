/*
 * Turns the JSON extra string of a push notification into an Android Bundle. Every top-level key
 * is copied in as a string, and the numeric "pushType" picks a relative page address that is
 * stored under the key "url". The int constants are the pushType codes that makeBundle switches
 * on.
 */
package cn.normevik.kinglex.alipush;

import android.os.Bundle;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class AliNotificationHandler {
	
	public static final int APP_WKF_MARKNEEDED = 103;//需要评阅
	public static final int APP_WKF_MARKED = 104;  //评阅批复
	public static final int APP_WKF_MARKED_RETURN = 105; //打回
	public static final int APP_WKF_CC = 106; //审批抄送
	public static final int APP_FINANCE_ACTUALMONEY = 107;//实到款提醒
	public static final int APP_FINANCE_INVOICEFINISHED = 108;//发票完成提醒
	public static final int APP_PROCESSTASK_NEW = 109;//新工作步骤提醒
	public static final int APP_SCHEDULE_COURT = 110; //开庭提醒
	public static final int APP_CLAIM_ACTUALMONEY = 111;//到账提醒
	public static final int APP_TODAYSCHEDULENOTIFICATION = 112; //今日日程提醒
	public static final int APP_SCHEDULE_NORMAL = 113; //工作日程
	public static final int APP_WORKLOG_MARKNEEDED = 114; //请执行工作日志
	public static final int APP_WORKLOG_MARKED = 115; //工作报告已批复通知
	public static final int APP_WKF_DOC = 116; //工作报告
	public static final int APP_DAILY_SCHEDULE = 117; //日历
	
	public static Bundle makeBundle(String extraDetail) {
		
		Bundle extras = new Bundle();
		JSONObject jsonDetail = null;
		// A null input gives back an empty Bundle.
		if(extraDetail != null) {
			try {
				jsonDetail = new JSONObject(extraDetail);
				Iterator<String> iterator = jsonDetail.keys();
				while (iterator.hasNext()) {
					String key = iterator.next();
					// On Android, JSONObject.getString turns non-string values such as numbers and
					// booleans into their text, so every entry ends up as a string extra.
					String value = jsonDetail.getString(key);
					extras.putString(key, value);
				}
				
				//add url key
				if(jsonDetail.get("pushType") != null) {
					Integer pushType = Integer.valueOf(jsonDetail.getString("pushType"));
					String url = null;
					Long linkId = null;
					// For example, pushType "103" with linkId "42" gives
					// "app_workflow_toExecute.action?ids=42&desktype=workflow". Codes without a
					// case, such as 116, leave url null, so no "url" key is added.
					switch(pushType) {
						 case APP_WKF_MARKED_RETURN :
						 case APP_WKF_MARKED:
						 case APP_WORKLOG_MARKED:
							 url = "app_feedback_index.action";
							 break;
						 case APP_WKF_MARKNEEDED :
							 linkId = Long.valueOf(jsonDetail.getString("linkId"));
							 if(linkId != null) {
								 url = "app_workflow_toExecute.action?ids=" + linkId + "&desktype=workflow";
							 }						 
							 break;
						 case APP_FINANCE_ACTUALMONEY :
							 url = "app_finance_remindIndex.action?pageType=2";
							 break;
						 case APP_FINANCE_INVOICEFINISHED :
							 url = "app_finance_remindIndex.action?pageType=0";
							 break;
						 case APP_PROCESSTASK_NEW :
							 url = "app_task_taskCenter.action";
							 break;
						 case APP_SCHEDULE_COURT :
						 case APP_TODAYSCHEDULENOTIFICATION :
						 case APP_SCHEDULE_NORMAL :
						 case APP_DAILY_SCHEDULE:
							 url = "app_schedule_index.action";
							 break;
						 case APP_CLAIM_ACTUALMONEY :
							 url = "app_finance_remindIndex.action?pageType=3";
							 break;
						 case APP_WORKLOG_MARKNEEDED :
							 linkId = Long.valueOf(jsonDetail.getString("linkId"));
							 if(linkId != null) {
								 url = "app_worklog_revert.action?ids=" + linkId;
							 }
							 break;
					}
					if(url != null) {
						extras.putString("url", url);
					}
				}
					
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return extras;
	
	}
	
}
