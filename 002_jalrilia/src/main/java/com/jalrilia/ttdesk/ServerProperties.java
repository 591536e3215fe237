package com.jalrilia.ttdesk;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/*package protection*/
final class ServerProperties {

   private static final String PROP_FILE = "inertrak_es.properties";
   private static final String FILE_VERSION = "1";

   private static final String USER_NAME_PROP_NAME = "userName.";
   private static final String UPDATE_TIME_PROP_NAME = "lastUpdateTime.";
   private static final String IS_AUTHORIZED_PROP_NAME = "isAuthorized.";

   private static final String TRUE_STRING = "true";
   private static final String FALSE_STRING = "false";

   private static ServerProperties myInstance = null;

   private Properties properties = null;
   private ArrayList listeners = new ArrayList();
   private ArrayList userList = new ArrayList();

   private static class UserInfo {
      private String userName;
      private Date lastUpdateTime;
      private boolean isAuthorized;
      UserInfo (String userName_p) {
         this.userName = userName_p;
         this.lastUpdateTime = null;
         this.isAuthorized = true;
      }
      UserInfo (String userName_p, boolean isAuthorized_p) {
         this.userName = userName_p;
         this.lastUpdateTime = null;
         this.isAuthorized = isAuthorized_p;
      }
      UserInfo (String userName_p, Date lastUpdateTime_p, boolean isAuthorized_p) {
         this.userName = userName_p;
         this.lastUpdateTime = lastUpdateTime_p;
         this.isAuthorized = isAuthorized_p;
      }
   }

   private ServerProperties() {
      this.loadProperties();
   }

   private synchronized void loadProperties() {
      try {
         String propFilePath = TimeTrackerProperties.getDataFilePath(PROP_FILE);
         File propFile = new File(propFilePath);
         if (!propFile.exists()) return;
         this.properties = new Properties();
         FileInputStream inStream = new FileInputStream(propFile);
         try {
            this.properties.load(inStream);
         } finally {
            inStream.close();
         }
         this.makeUserList();
      } catch (IOException exp) {
         InerTrak.logMajorError(exp, "SP.c", this);
      }
   }

   private synchronized void makeUserList() {
      int idx = 0;
      while (true) {
         String userNameStr = this.properties.getProperty(USER_NAME_PROP_NAME+idx);
         if (userNameStr == null) {
            break;
         }
         String lastUpdateTimeStr = this.properties.getProperty(UPDATE_TIME_PROP_NAME+idx);
         String isAuthorizedStr = this.properties.getProperty(IS_AUTHORIZED_PROP_NAME+idx);
         this.userList.add(
            new UserInfo(userNameStr, TimeMgmt.ymdTimeStringToDate(lastUpdateTimeStr),
               isAuthorizedStr.equals(TRUE_STRING)));
         idx++;
      }
   }

   static synchronized ServerProperties getInstance() {
      if (ServerProperties.myInstance == null) {
         ServerProperties.myInstance = new ServerProperties();
      }
      return ServerProperties.myInstance;
   }

   void addListener (ChangeListener listener) {
      this.listeners.add(listener);
   }

   synchronized int size() {
      return this.userList.size();
   }

   synchronized String getNameAt (int index) {
      if ((index >= 0) && (index < this.userList.size())) {
         UserInfo userInfo = (UserInfo)this.userList.get(index);
         return userInfo.userName;
      } else {
         return null;
      }
   }

   synchronized String getLastUpdateTimeAt (int index) {
      if ((index >= 0) && (index < this.userList.size())) {
         UserInfo userInfo = (UserInfo)this.userList.get(index);
         if (!userInfo.isAuthorized) return "REQUESTS PERMISSION TO JOIN";
         if (userInfo.lastUpdateTime == null) return "never";
         else return TimeMgmt.dateToDateTimeString(userInfo.lastUpdateTime);
      } else return null;
   }

   synchronized void setLastUpdateTime (int index, Date lastUpdateTime) {
      if ((index >= 0) && (index < this.userList.size())) {
         UserInfo userInfo = (UserInfo)this.userList.get(index);
         userInfo.lastUpdateTime = lastUpdateTime;
         this.notifyListeners();
      }
   }

   synchronized boolean getIsAuthorizedAt (int index) {
      if ((index >= 0) && (index < this.userList.size())) {
         UserInfo userInfo = (UserInfo)this.userList.get(index);
         return userInfo.isAuthorized;
      } else return false;
   }

   synchronized void authorize (int index) {
      if ((index >= 0) && (index < this.userList.size())) {
         UserInfo userInfo = (UserInfo)this.userList.get(index);
         userInfo.isAuthorized = true;
         this.notifyListeners();
      }
   }

   synchronized void deAuthorize (int index) {
      if ((index >= 0) && (index < this.userList.size())) {
         this.userList.remove(index);
         this.notifyListeners();
      }
   }

   private synchronized void add (UserInfo newUserInfo) {
      for (int idx=0; idx<this.userList.size(); idx++) {
         UserInfo userInfo = (UserInfo)this.userList.get(idx);
         if (userInfo.userName.equalsIgnoreCase(newUserInfo.userName)) {
            return;
         }
      }
      this.userList.add(newUserInfo);
      this.notifyListeners();
   }

   synchronized boolean addRequestForAuthorization (String userName) {
      UserInfo userInfo = this.getByName(userName);
      if (userInfo == null) {
         this.add(new UserInfo(userName, false));
         return false;
      } else {
         return userInfo.isAuthorized;
      }
   }

   synchronized boolean isAuthorized (String userName) {
      UserInfo userInfo = this.getByName(userName);
      if (userInfo == null) {
         return false;
      } else {
         return userInfo.isAuthorized;
      }
   }

   synchronized void setLastUpdateFor (String userName) {
      UserInfo userInfo = this.getByName(userName);
      if (userInfo == null) return;
      userInfo.lastUpdateTime = new Date();
      this.notifyListeners();
   }

   private synchronized UserInfo getByName (String userName) {
      for (int idx=0; idx<this.userList.size(); idx++) {
         UserInfo userInfo = (UserInfo)this.userList.get(idx);
         if (userInfo.userName.equalsIgnoreCase(userName)) {
            return userInfo;
         }
      }
      return null;
   }

   private void notifyListeners() {
      savePropertiesFile();
      ChangeEvent cevt = new ChangeEvent(this);
      for (int idx=0; idx<this.listeners.size(); idx++) {
         ChangeListener listener = (ChangeListener)this.listeners.get(idx);
         listener.stateChanged(cevt);
      }
   }

   private synchronized void fillProperties() {
      this.properties = new Properties();
      this.properties.setProperty("version", FILE_VERSION);
      for (int idx=0; idx<this.userList.size(); idx++) {
         UserInfo userInfo = (UserInfo)this.userList.get(idx);
         this.properties.setProperty(USER_NAME_PROP_NAME+idx, userInfo.userName);
         this.properties.setProperty(UPDATE_TIME_PROP_NAME+idx,
            TimeMgmt.dateToYmdTimeString(userInfo.lastUpdateTime));
         this.properties.setProperty(IS_AUTHORIZED_PROP_NAME+idx, (userInfo.isAuthorized)?TRUE_STRING:FALSE_STRING);
      }
   }

   /*package protection*/
   synchronized void savePropertiesFile() {
      try {
         this.fillProperties();
         String propFilePath = TimeTrackerProperties.getDataFilePath(PROP_FILE);
         File propFile = new File(propFilePath+".1");
         FileOutputStream outStream = new FileOutputStream(propFile);
         try {
            this.properties.store(outStream, "InerTrak ES Properties - automatically generated, do not edit");
         } finally {
            outStream.close();
         }
         File oldPropFile = new File(propFilePath);
         if (oldPropFile.exists()) oldPropFile.delete();
         propFile.renameTo(oldPropFile);
      } catch (IOException exp) {
         InerTrak.logMajorError(exp, "SP.sP", this);
      }
   }

}
