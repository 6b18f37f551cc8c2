/*
 * Runs a two-step sign-in against SOAP web services, each step on its own background thread.
 * SendRequestForPinCodeApprove posts an SMS authorisation request for the phone number, stores the
 * returned AuthCode in a static field and, only if that call did not throw, calls sendSaleRequest,
 * which posts a sale request with the number split into area and subscriber parts. Results reach
 * the caller only through SignInValidater callbacks, while succsess, message and several static
 * fields are shared state written from these threads. Responses are read as plain text and values
 * are cut out with string searches rather than an XML parser.
 */
package com.velrelin.helpers;

import com.velrelin.logs.Logger;
import com.velrelin.logs.Logger.LogLevel;
import com.velrelin.validaters.SignInValidater;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Calendar;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;

public class RequestHandler {
	
	private static RequestHandler instance=null;
	/**
	 * Set true before each sale request and cleared on any error; passed to successDialog as the
	 * outcome.
	 */
	private boolean succsess;
	/**
	 * Milliseconds, used only as the connection timeout, so it does not limit the wait for
	 * response data.
	 */
	private final int waitingTime = 5000;
	
	/**
	 * Holds the AuthCode text from the latest authorisation response; static, so every caller
	 * shares it.
	 */
	public static String autorizationCode;
	private String message;
	private static String saleApprovalNo;
	private static String userPhone;
		
	private RequestHandler(){
		
	}
	
	public static RequestHandler SharedInstance(){
		if(instance==null){
			instance = new RequestHandler();
		}
		return instance;
	}
	
	/**
	 * Always returns true at once; the real outcome arrives later through the validater callbacks.
	 */
	public Boolean SendRequestForSignIn(String phone,SignInValidater signInValidater){
		SendRequestForPinCodeApprove(phone, signInValidater);
		return true;
	}
	
	public void SendRequestForPinCodeApprove(final String phone,final SignInValidater signInValidater){
		new Thread(){
            // Runs off the caller's thread, so the validater callbacks below are invoked from this
            // background thread.
            public void run() {
                    try {
                    	Logger.log(LogLevel.INFO,"SEND REQUEST FOR PIN CODE APPROVALE !!!!!!!!!!!!!!!!!!!!!!!!!!");
                    	userPhone = phone;
                    	HttpPost httppost = new HttpPost(System.getProperty("velrelin.authUrl", "https://AuthBySMS.provider.example/Shared/WSDL/customer/SOACustomerService.serviceagent/CustomerEndpoint1"));				
                    	// The phone is XML-escaped before insertion, so characters such as < or &
                    	// cannot break the envelope markup.
                    	String getsms = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:cus=\"http://www.provider.example/SOA/Shared/XMLSchemas/Customer/CustomerAuthBySMSGet.xsd\"><soapenv:Header/><soapenv:Body><cus:Request><cus:User>YOUR_SERVICE_USER</cus:User><cus:Pass>YOUR_SERVICE_PASSWORD</cus:Pass><cus:CellNum>"+escapeXml(userPhone)+"</cus:CellNum><cus:SaleNo>1</cus:SaleNo><cus:SourceSystem>1</cus:SourceSystem><cus:UDIDNum>1</cus:UDIDNum></cus:Request></soapenv:Body></soapenv:Envelope>";
                    	StringEntity se = new StringEntity(getsms,HTTP.UTF_8);
                    	se.setContentType("text/xml; charset=UTF-8");
                    	httppost.setHeader("Content-Type", "application/soap+xml;charset=UTF-8");
                    	httppost.setHeader("SOAPAction", "/Shared/WSDL/customer/SOACustomerService.serviceagent//CustomerAuthBySMS.Get");
                    	httppost.setHeader("Connection", "Keep-Alive");
                    	httppost.setEntity(se);
                    	HttpParams httpParams = new BasicHttpParams();
                       HttpConnectionParams.setConnectionTimeout(httpParams, waitingTime);
                       HttpClient httpclient = new DefaultHttpClient(httpParams);
                       HttpResponse httpResponse = httpclient.execute(httppost);
                       HttpEntity ent = httpResponse.getEntity();                   
                       InputStream stream = ent.getContent();
                       String response = readResponse(stream);
                       // A missing closing tag makes getValue throw
                       // StringIndexOutOfBoundsException, and a null response fails the same way
                       // with a NullPointerException; the catch below treats both as a network
                       // problem.
                       autorizationCode=getValue(response,"AuthCode>","</ns0:AuthCode>");
                    
                    } catch (Exception e) {
                    	e.printStackTrace();
                    	signInValidater.stopLoadDialogWithCancel();
                    	signInValidater.networkProblemDialog();
                    	return;
                    }
                    // Reached only when the authorisation call finished without an exception; it
                    // starts a second thread for the sale request.
                    sendSaleRequest(phone, signInValidater);
            }
    }.start();
	}
	public void sendSaleRequest(final String phone,final SignInValidater signInValidater) {
	    // Reset on the calling thread before the worker starts, so each request begins as a
	    // success with no message.
	    succsess=true;
	    message=null;
		new Thread(){
	            public void run() {
	                    try {
	                    	Logger.log(LogLevel.INFO,"SEND SALE REQUEST!!!!!!!!!!!!!!!!!!!!!!!!!!");
	                    	userPhone = phone;
	                    	
	                    	// Splits after a one-character prefix: 0141234567 gives area 14 and
	                    	// number 1234567; a phone shorter than three characters throws
	                    	// StringIndexOutOfBoundsException, handled by the first catch.
	                    	String area = phone.substring(1,3);
	                    	String number = phone.substring(3);
	                    	HttpPost httppost = new HttpPost(System.getProperty("velrelin.saleUrl", "https://CustRegistration.provider.example/Shared/WSDL/Product/Provision/SOAPProductProvisionService.serviceagent/Product.ProvisionEndpoint1"));				
	                    	String saleRequest = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:prod=\"http://www.provider.example/schemas/SOA/Shared/XMLSchemas/Product/Provision/ProductIddSaleBank.Upsert.xsd\"><soapenv:Header/><soapenv:Body><prod:Request><prod:PhoneArea>"+escapeXml(area)+"</prod:PhoneArea><prod:PhoneNum>"+escapeXml(number)+"</prod:PhoneNum><prod:SaleNo>22228</prod:SaleNo><prod:SaleStartDate>"+getTodayDate()+"</prod:SaleStartDate><prod:CodeMoked></prod:CodeMoked><prod:CreateSbscrInd>0</prod:CreateSbscrInd></prod:Request></soapenv:Body></soapenv:Envelope>";
	                    	StringEntity se = new StringEntity(saleRequest,HTTP.UTF_8);
	                    	se.setContentType("text/xml; charset=UTF-8");
	                    	httppost.setHeader("Content-Type", "application/soap+xml;charset=UTF-8");
	                    	httppost.setHeader("SOAPAction", "/Shared/WSDL/Product/Provision/SOAPProductProvisionService.serviceagent//ProductIddSaleBank.Upsert");
	                    	httppost.setHeader("Connection", "Keep-Alive");
	                    	httppost.setEntity(se);
	                    	
	                    	HttpParams httpParams = new BasicHttpParams();
	                        HttpConnectionParams.setConnectionTimeout(httpParams, waitingTime);
	                        HttpClient httpclient = new DefaultHttpClient(httpParams);
	                        
	                        HttpResponse httpResponse = httpclient.execute(httppost);
	                        HttpEntity ent = httpResponse.getEntity();                   
	                        InputStream stream = ent.getContent();
	                        String response = readResponse(stream);
	                        
	                        // The error text arrives with escaped markup; the replacements turn
	                        // &lt;br&gt; into a newline: br becomes \n, leaving &lt;\n&gt;, then
	                        // removing &, lt, gt and ; leaves only the newline.
	                        if(response.contains("<ns:DisplayedError.Desc>")){//Error happen = Something went wrong;
	                        	message = getValue(response, "<ns:DisplayedError.Desc>", "</ns:DisplayedError.Desc>").replace("br", "\n");
	                        	message = message.replace("&", "");
	                        	message = message.replace("lt", "");
	                        	message = message.replace("gt", "");
	                        	message = message.replace(";", "");
	                       	    succsess=false;
	                        }
	                        
	                        // Stored only when the tag appears; otherwise the previous static
	                        // value stays.
	                        if(response.contains("SaleApprovalNo")){
	                        	 saleApprovalNo = getValue(response, "SaleApprovalNo>", "</ns0:SaleApprovalNo>");
	                        }
	                        
	                    }catch(StringIndexOutOfBoundsException e){
	                    	succsess=false;
	                    	e.printStackTrace();
	                    	signInValidater.stopLoadDialogWithCancel();
	                    	signInValidater.signProblemDialog(message);
	                    }
	                    catch (Exception e) {
	                    	succsess=false;
	                    	e.printStackTrace();
	                    	signInValidater.stopLoadDialogWithCancel();
	                    	signInValidater.networkProblemDialog();
	                    	return;
	                    }
	                    // Reached after a normal response or the index handler; message stays null
	                    // unless an error description was found.
	                    signInValidater.successDialog(message, succsess);
	            }
	    }.start();
	}

	/**
	 * Formats the current local time as day/month/year hour:minute:second without zero padding, so
	 * minute 7 prints as 7; Calendar.MONTH is zero-based, hence the +1.
	 */
	private String getTodayDate(){
		String dateTime=null;
		Calendar c = Calendar.getInstance();
		int day   = c.get(Calendar.DAY_OF_MONTH);
		int month = c.get(Calendar.MONTH) + 1;
		int year  = c.get(Calendar.YEAR);
		try {
			dateTime = ""+day+"/"+month+"/"+year+" "+c.get(Calendar.HOUR_OF_DAY)+":"+c.get(Calendar.MINUTE)+":"+c.get(Calendar.SECOND);
		} catch (Exception e){}
	    return dateTime;
	}
	
	/**
	 * Joins lines without separators, so line breaks in the body are lost; returns null when the
	 * stream is null or reading fails.
	 */
	private static String readResponse(InputStream in)
	   {
	      try
	      {
	         if (in != null)
	         {
	            StringBuilder stringBuilder = new StringBuilder();         
	            String line;
	            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(in), 1000);
	            
	            for (line = bufferedReader.readLine(); line != null; line = bufferedReader.readLine())
	               stringBuilder.append(line);                  
	            in.close();         return stringBuilder.toString();
	         }
	      }
	      catch (IOException ioException)
	      {
	    	  ioException.printStackTrace();
	      }
	      return null;
	   }
	
	/**
	 * Replaces the five XML special characters with entities, so a&b becomes a&amp;b; null is
	 * returned as null.
	 */
	private static String escapeXml(String text){
		if (text == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(text.length());
		for (char ch : text.toCharArray()) {
			switch (ch) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&apos;"); break;
				default: sb.append(ch);
			}
		}
		return sb.toString();
	}
	
	/**
	 * Takes the text between the first start marker and the first end marker: for
	 * <ns0:AuthCode>123</ns0:AuthCode> with markers AuthCode> and </ns0:AuthCode>, start is 5+9=14
	 * and end is 17, giving 123; a missing end marker makes end -1 and substring throws.
	 */
	private String getValue(String wholeMessage,String starstWith,String endswith){
		int start =wholeMessage.indexOf(starstWith, 0)+starstWith.length();
		int end =wholeMessage.indexOf(endswith, 0);
		return wholeMessage.substring(start, end);
	}
	public interface NetworkRequestListner {
			public void onRequestDidFinish(String response);
	}

}
