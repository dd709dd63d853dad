/*
 * Wraps calls to a SOAP 1.1 web service at MainActivity.ServerUrl through ksoap2, one static
 * method per remote operation. Each method follows the same order: build a SoapObject named for
 * the operation, add named and typed parameters, wrap it in a .NET-style envelope, post it with an
 * action made of SOAP_ACTION plus the operation name, then read the response. The calls share no
 * state except the two prefix constants and the MainActivity fields read at call time. No
 * exception leaves these methods: each one catches, prints and returns a sentinel (null, 0 or -10)
 * that callers must check. HttpTransportSE.call is synchronous, so every method blocks its caller
 * until a reply or an error arrives.
 */
package com.selnotia.waclpgmonitor;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class WebService {
	/**
	 * Prefix of the SOAPAction header; each call appends the exact operation name, and the
	 * combined string must be the action the server expects for that operation.
	 */
	private static String SOAP_ACTION = "http://tempuri.org/";
	/**
	 * Namespace of every request element, kept apart from SOAP_ACTION because one qualifies the
	 * XML element and the other forms the HTTP action.
	 */
	private static String NAMESPACE = "http://tempuri.org/";
	
	/**
	 * Calls any operation whose only parameters are the strings User and Password, named by
	 * MethodName, and returns the untyped response for the caller to cast, or null on any failure.
	 */
	public static Object invokeWS(String User, String Password, String MethodName){
		 SoapObject request = new SoapObject(NAMESPACE, MethodName);
		 
	     PropertyInfo UserPi = new PropertyInfo();     
	     UserPi.setName("User");   
	     UserPi.setValue(User);     
	     UserPi.setType(String.class);     
	     // Parameters are written to the request in the order they are added, and their names must
	     // match the server's parameter names exactly.
	     request.addProperty(UserPi);    
	     
	     PropertyInfo PasswordPi = new PropertyInfo();     
	     PasswordPi.setName("Password");   
	     PasswordPi.setValue(Password);     
	     PasswordPi.setType(String.class);     
	     request.addProperty(PasswordPi);    
	     
	     SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);			
		 // Makes ksoap2 encode the request the way .NET-hosted services expect; every method here
		 // sets it.
		 envelope.dotNet = true;		 
		 envelope.setOutputSoapObject(request);				 
		 // A new transport is made on each call from MainActivity.ServerUrl as it is at that
		 // moment, so a changed URL takes effect on the next call.
		 HttpTransportSE androidHttpTransport = new HttpTransportSE(MainActivity.ServerUrl);		 
		try {
		    //invoke web service
			androidHttpTransport.call(SOAP_ACTION + MethodName, envelope);
		    //get the response
			Object result = envelope.getResponse();
			androidHttpTransport.reset();
			return result;			
		} catch (Exception e) {
			// Any failure, including a SOAP fault thrown by getResponse, ends here and the method
			// falls through to return null.
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Sends the new user's details and returns the integer parsed from the server's reply text.
	 * The value -10 is returned when the call fails, the reply is null or the text is not a
	 * number, so callers must tell it apart from codes the server sends.
	 */
	public static int CreateTempPrivateUser(String Username,String Password,String email,String phone,String FullName,String SiteId,String CompanyName,int UserType,int CompanyId, String Lang){
		SoapObject request = new SoapObject(NAMESPACE, "CreateTempPrivateUser");
		
		request.addProperty(getProperty("Username", String.class, Username));
		request.addProperty(getProperty("Password", String.class, Password));
		request.addProperty(getProperty("email", String.class, email));
		request.addProperty(getProperty("phone", String.class, phone));
		request.addProperty(getProperty("FullName", String.class, FullName));
		request.addProperty(getProperty("SiteId", String.class, SiteId));
		request.addProperty(getProperty("CompanyName", String.class, CompanyName));
		request.addProperty(getProperty("Lang", String.class, Lang));
		// CompanyId and UserType are sent as integers and the other eight as strings, in the order
		// they are added.
		request.addProperty(getProperty("CompanyId", Integer.class, CompanyId));
		request.addProperty(getProperty("UserType", Integer.class, UserType));		
		
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);			
		 envelope.dotNet = true;		 
		 envelope.setOutputSoapObject(request);				 
		 HttpTransportSE androidHttpTransport = new HttpTransportSE(MainActivity.ServerUrl);		 
		try {
		    //invoke web service
			androidHttpTransport.call(SOAP_ACTION + "CreateTempPrivateUser", envelope);
		    //get the response
			Object result = envelope.getResponse();
			androidHttpTransport.reset();
			// Parses the reply text, e.g. "5" becomes 5; non-numeric text throws
			// NumberFormatException and a null reply throws NullPointerException, and both are
			// handled below.
			return Integer.parseInt(result.toString());			
		} catch (Exception e) {			
			e.printStackTrace();
			// Besides printing, this method passes the exception text to Utils.HandleError before
			// returning -10.
			Utils.HandleError(e.toString());
		}
		return -10;
	}
	
	/**
	 * Builds one named, typed parameter, e.g. getProperty("StopIndx", Integer.class, 3). It only
	 * sets the three fields and does not check that Value matches Type.
	 */
	static PropertyInfo getProperty(String Name,Object Type, Object Value){
		PropertyInfo PInfo = new PropertyInfo();
		PInfo.setName(Name);
		PInfo.setValue(Value);     
	    PInfo.setType(Type);
	    return PInfo;
	}
	
	
	/**
	 * Calls the parameterless operation and returns its reply parsed as an int; 0 is returned both
	 * when the server replies 0 and on any failure.
	 */
	public static int GetServerFlags(){
		SoapObject request = new SoapObject(NAMESPACE, "GetServerFlags");		
	     
	    SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);			
		 envelope.dotNet = true;		 
		 envelope.setOutputSoapObject(request);				 
		 HttpTransportSE androidHttpTransport = new HttpTransportSE(MainActivity.ServerUrl);
		 // With debug on, HttpTransportSE keeps the raw request and response text in its
		 // requestDump and responseDump fields.
		 androidHttpTransport.debug = true;
		try {
		    //invoke web service
			androidHttpTransport.call(SOAP_ACTION + "GetServerFlags", envelope);
		    //get the response
			Object response = envelope.getResponse();
			androidHttpTransport.reset();
			return Integer.parseInt(response.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}
	
	/**
	 * Same pattern as GetServerFlags for a different operation: the reply is parsed as an int, and
	 * 0 is returned on any failure.
	 */
	public static int GetServiceVersion(){
		SoapObject request = new SoapObject(NAMESPACE, "GetServiceVersion");		
	     
	    SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);			
		 envelope.dotNet = true;		 
		 envelope.setOutputSoapObject(request);				 
		 HttpTransportSE androidHttpTransport = new HttpTransportSE(MainActivity.ServerUrl);
		 androidHttpTransport.debug = true;
		try {
		    //invoke web service
			androidHttpTransport.call(SOAP_ACTION + "GetServiceVersion", envelope);
		    //get the response
			Object response = envelope.getResponse();
			androidHttpTransport.reset();
			return Integer.parseInt(response.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}
	
	/**
	 * Sends a partial name or id with the user's id and level to the AutocompleteSitesWithUnits1
	 * operation and returns the reply as a SoapObject. A reply that is not a SoapObject fails the
	 * cast and, like any other error, yields null.
	 */
	public static SoapObject invokeAutoComplete(String partialStopName, int UserId,int UserLevel){
		 SoapObject request = new SoapObject(NAMESPACE, "AutocompleteSitesWithUnits1");
		 
	     PropertyInfo PartialNamePi = new PropertyInfo();     
	     // On the wire this parameter is named PartialNameOrId, whatever the Java argument is
	     // called.
	     PartialNamePi.setName("PartialNameOrId");     
	     PartialNamePi.setValue(partialStopName);     
	     PartialNamePi.setType(String.class);     
	     request.addProperty(PartialNamePi);    
	     
	     PropertyInfo UserIdPi = new PropertyInfo();     
	     UserIdPi.setName("UserId");     
	     UserIdPi.setValue(UserId);     
	     UserIdPi.setType(Integer.class);     
	     request.addProperty(UserIdPi);
	     
	     PropertyInfo UserLevelPi = new PropertyInfo();     
	     UserLevelPi.setName("UserLevel");     
	     UserLevelPi.setValue(UserLevel);     
	     UserLevelPi.setType(Integer.class);     
	     request.addProperty(UserLevelPi);
	     
	     SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);			
		 envelope.dotNet = true;		 
		 envelope.setOutputSoapObject(request);				 
		 HttpTransportSE androidHttpTransport = new HttpTransportSE(MainActivity.ServerUrl);
		 androidHttpTransport.debug = true;
		try {
		    //invoke web service
			androidHttpTransport.call(SOAP_ACTION + "AutocompleteSitesWithUnits1", envelope);
		    //get the response
			SoapObject result = (SoapObject)envelope.getResponse();
			androidHttpTransport.reset();
			return result;
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Sends credentials, group and subgroup ids, an alerts-only flag, an alert bitmap and a result
	 * cap, and returns the untyped response, or null on failure.
	 */
	public static Object GetWacStatuses(String User, String Password,int GroupId,int SubGroupId,boolean bOnlyWithAlerts,long RequiredAlertsBitmap,int MaxResults){
		 SoapObject request = new SoapObject(NAMESPACE, "GetWacStatuses");
		 
	     PropertyInfo UserPi = new PropertyInfo();     
	     // This operation takes its user parameter as UserName, whereas invokeWS and
	     // invokeGetLocation send User; each name must match its own server operation.
	     UserPi.setName("UserName");   
	     UserPi.setValue(User);     
	     UserPi.setType(String.class);     
	     request.addProperty(UserPi);    
	     
	     
	     PropertyInfo UserPasswordPi = new PropertyInfo();     
	     UserPasswordPi.setName("Password");   
	     UserPasswordPi.setValue(Password);     
	     UserPasswordPi.setType(String.class);     
	     request.addProperty(UserPasswordPi);    
	     
	     PropertyInfo GroupIdPi = new PropertyInfo();     
	     GroupIdPi.setName("GroupId");   
	     GroupIdPi.setValue(GroupId);     
	     GroupIdPi.setType(Integer.class);     
	     request.addProperty(GroupIdPi);    
	     
	     PropertyInfo SubGroupIdPi = new PropertyInfo();     
	     SubGroupIdPi.setName("SubGroupId");   
	     SubGroupIdPi.setValue(SubGroupId);     
	     SubGroupIdPi.setType(Integer.class);     
	     request.addProperty(SubGroupIdPi);    
	     
	     PropertyInfo bOnlyWithAlertsPi = new PropertyInfo();     
	     bOnlyWithAlertsPi.setName("bOnlyWithAlerts");   
	     bOnlyWithAlertsPi.setValue(bOnlyWithAlerts);     
	     // The boolean flag is declared with the primitive boolean class, unlike the integer
	     // parameters, which use Integer.class.
	     bOnlyWithAlertsPi.setType(boolean.class);     
	     request.addProperty(bOnlyWithAlertsPi);    
	     
	     PropertyInfo RequiredAlertsBitmapPi = new PropertyInfo();     
	     RequiredAlertsBitmapPi.setName("RequiredAlertsBitmap");   
	     RequiredAlertsBitmapPi.setValue(RequiredAlertsBitmap);     
	     RequiredAlertsBitmapPi.setType(Integer.class);     
	     request.addProperty(RequiredAlertsBitmapPi);    
	     
	     PropertyInfo MaxResultsPi = new PropertyInfo();     
	     MaxResultsPi.setName("MaxResults");   
	     MaxResultsPi.setValue(MaxResults);     
	     MaxResultsPi.setType(Integer.class);     
	     request.addProperty(MaxResultsPi);    
	     
	     
	     SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);			
		 envelope.dotNet = true;		 
		 envelope.setOutputSoapObject(request);				 
		 HttpTransportSE androidHttpTransport = new HttpTransportSE(MainActivity.ServerUrl);		 
		try {
		    //invoke web service
			androidHttpTransport.call(SOAP_ACTION + "GetWacStatuses", envelope);
		    //get the response
			Object result = envelope.getResponse();
			androidHttpTransport.reset();
			return result;			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Asks GetSiteLocation for one stop, authenticated by user and password, and returns the
	 * SoapObject reply. It returns null when the call fails or the reply is not a SoapObject.
	 */
	public static SoapObject invokeGetLocation(String User, String Password,String StopId){
		 SoapObject request = new SoapObject(NAMESPACE, "GetSiteLocation");
		 
	     PropertyInfo UserPi = new PropertyInfo();     
	     UserPi.setName("User");   
	     UserPi.setValue(User);     
	     UserPi.setType(String.class);     
	     request.addProperty(UserPi);    
	     
	     
	     PropertyInfo UserPasswordPi = new PropertyInfo();     
	     UserPasswordPi.setName("Password");   
	     UserPasswordPi.setValue(Password);     
	     UserPasswordPi.setType(String.class);     
	     request.addProperty(UserPasswordPi);    
	     
	     PropertyInfo StopIdPi = new PropertyInfo();     
	     StopIdPi.setName("StopId");   
	     StopIdPi.setValue(StopId);     
	     StopIdPi.setType(String.class);     
	     request.addProperty(StopIdPi);    
	     
	     SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);			
		 envelope.dotNet = true;		 
		 envelope.setOutputSoapObject(request);				 
		 HttpTransportSE androidHttpTransport = new HttpTransportSE(MainActivity.ServerUrl);
		 androidHttpTransport.debug = true;
		try {
		    //invoke web service
			androidHttpTransport.call(SOAP_ACTION + "GetSiteLocation", envelope);
		    //get the response
			SoapObject result = (SoapObject)envelope.getResponse();
			androidHttpTransport.reset();
			return result;
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Requests the current state for a truck code and stop index and returns the SoapObject reply.
	 * Errors are printed, passed to Utils.HandleError and turned into null.
	 */
	public static SoapObject GetFillupUpdate(String TruckCode, int StopIndx){
		SoapObject request = new SoapObject(NAMESPACE, "GetFillupUpdate");		
		
		request.addProperty(getProperty("TruckCode", String.class, TruckCode));
		request.addProperty(getProperty("StopIndx", Integer.class, StopIndx));
		
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);			
		 envelope.dotNet = true;		 
		 envelope.setOutputSoapObject(request);				 
		 HttpTransportSE androidHttpTransport = new HttpTransportSE(MainActivity.ServerUrl);		 
		try {
		    //invoke web service
			androidHttpTransport.call(SOAP_ACTION + "GetFillupUpdate", envelope);
		    //get the response
			SoapObject result = (SoapObject)envelope.getResponse();
			androidHttpTransport.reset();
			return result;			
		} catch (Exception e) {			
			e.printStackTrace();
			Utils.HandleError(e.toString());
		}
		return null;
	}
	
	/**
	 * Requests DaysBack days of logs for one unit. The credentials come from MainActivity.UserName
	 * and MainActivity.UserPassword at call time, not from arguments, so those fields must be set
	 * first.
	 */
	public static SoapObject invokeGetLogs1(int UnitId, int DaysBack){
		 SoapObject request = new SoapObject(NAMESPACE, "GetUnitLogs1");
		 
	     PropertyInfo UnitIdPi = new PropertyInfo();     
	     UnitIdPi.setName("UnitId");   
	     // UnitId is sent as text, e.g. 42 goes as "42", while Days below stays an integer.
	     UnitIdPi.setValue(String.valueOf(UnitId));     
	     UnitIdPi.setType(String.class);     
	     request.addProperty(UnitIdPi);    
	     
	     
	     PropertyInfo UserPi = new PropertyInfo();     
	     UserPi.setName("User");   
	     // Read at call time, so a null or stale static value is sent as is.
	     UserPi.setValue(MainActivity.UserName);     
	     UserPi.setType(String.class);     
	     request.addProperty(UserPi);    
	     
	     PropertyInfo PasswordPi = new PropertyInfo();     
	     PasswordPi.setName("Password");   
	     PasswordPi.setValue(MainActivity.UserPassword);     
	     PasswordPi.setType(String.class);     
	     request.addProperty(PasswordPi);    
	     
	     PropertyInfo DaysPi = new PropertyInfo();     
	     DaysPi.setName("Days");   
	     DaysPi.setValue(DaysBack);     
	     DaysPi.setType(Integer.class);     
	     request.addProperty(DaysPi);    
	     
	     SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);			
		 envelope.dotNet = true;		 
		 envelope.setOutputSoapObject(request);				 
		 HttpTransportSE androidHttpTransport = new HttpTransportSE(MainActivity.ServerUrl);
		 androidHttpTransport.debug = true;
		try {
		    //invoke web service
			androidHttpTransport.call(SOAP_ACTION + "GetUnitLogs1", envelope);
		    //get the response
			SoapObject result = (SoapObject)envelope.getResponse();
			androidHttpTransport.reset();
			return result;
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Requests data for one user id and returns the SoapObject reply, or null on any failure.
	 * Unlike the other methods that take a user, it sends no user name or password.
	 */
	public static SoapObject GetPrivateUserMeterPageData(int UserId){
		SoapObject request = new SoapObject(NAMESPACE, "GetPrivateUserMeterPageData");
		
	     
	    PropertyInfo pi = new PropertyInfo();     
	    pi.setName("UserId");     
	    pi.setValue(String.valueOf(UserId));     
	    pi.setType(Integer.class);     
	    request.addProperty(pi);    
	    
	    SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);			
		envelope.dotNet = true;		 
		envelope.setOutputSoapObject(request);				 
		HttpTransportSE androidHttpTransport = new HttpTransportSE(MainActivity.ServerUrl);
		androidHttpTransport.debug = true;
		try {
		    //invoke web service
			androidHttpTransport.call(SOAP_ACTION + "GetPrivateUserMeterPageData", envelope);
		    //get the response
			SoapObject result = (SoapObject)envelope.getResponse();
			androidHttpTransport.reset();
			return result;
			
		} catch (Exception e) {
			e.printStackTrace();
		}		
	    
		return null;
	}
	
	
}
