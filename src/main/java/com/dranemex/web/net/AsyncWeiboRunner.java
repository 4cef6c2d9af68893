/*
 * Runs HTTP requests on a cached thread pool and reports each one to the caller's Handler: first a
 * start message, then either a success message carrying the response text or an exception message
 * carrying an HttpException. Every request is tracked by its HttpStack in a shared list, and a
 * request whose stack leaves that list before or during the call is dropped without delivering
 * results. A SINGER request evicts the earlier SINGER stack, so only the newest of that kind
 * reports back, while clear() silences all pending ones. The three request overloads differ only
 * in the output argument forwarded to HttpManager.openUrl.
 */
package com.dranemex.web.net;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.dranemex.web.util.LogUtil;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AsyncWeiboRunner {
	
	protected static final String TAG =AsyncWeiboRunner.class.getSimpleName();
	/**
	 * Values of Message.what seen by the handler: START is sent before the call with no obj,
	 * SUCCESS carries the response String, and EXCEPTION carries an HttpException.
	 */
	private static final int MSG_WHAT_START = 0, MSG_WHAT_ERROR = 1,MSG_WHAT_SUCCESS=2,MSG_WHAT_EXCEPTION=3;
    private Runnable runnable;
    /**
     * Stacks of requests still allowed to deliver results; membership is tested with indexOf, so
     * HttpStack equality decides whether a request counts as live. Synchronized, because the pool
     * threads test and remove entries while the caller's thread adds them.
     */
    private List<HttpStack> httpStacks = Collections.synchronizedList(new ArrayList<HttpStack>());
    /**
     * Holds at most one stack, the latest SINGER request, so that the next SINGER request can find
     * it and evict it from httpStacks.
     */
    private ArrayList<HttpStack> httpSingerStacks=new ArrayList<HttpStack>(); 
    private ExecutorService mExecutorService;
    
    

    public AsyncWeiboRunner(){
        // A cached pool reuses idle threads and creates new ones as needed, so requests run
        // concurrently instead of waiting in a queue.
        mExecutorService= Executors.newCachedThreadPool();
    }

    /**
     * Registers httpStack, then runs the call on the pool; every message carries a Bundle whose
     * "httpStack" entry lets the handler tell which request it belongs to.
     */
    public void request(final String url, final Parameters params, final String httpMethod, final HttpStack httpStack, final Handler handler) {
        RequestType requestType=httpStack.getRequestType();
        // Example: SINGER request A is running when SINGER request B arrives; A is removed from
        // httpStacks and B is added, so when A's response returns its indexOf check fails and its
        // result is discarded.
        if(requestType==RequestType.SINGER){
            httpStacks.removeAll(httpSingerStacks);
            httpSingerStacks.clear();
            httpSingerStacks.add(httpStack);
            httpStacks.addAll(httpSingerStacks);
        }else{
            // BOTH requests are only appended, so any number may be live at once and none evicts
            // another.
            httpStacks.add(httpStack);
        }

        runnable = new Runnable() {
            @Override
            public void run() {
                Bundle data = new Bundle();
                data.putSerializable("httpStack", httpStack);
                String resp = "";
                try {
                    // Checked before the start message, so a request cancelled while it waits for
                    // a thread sends nothing at all.
                    if(httpStacks.indexOf(httpStack)==-1){
                        return;
                    }
                    Message msg = handler.obtainMessage();
                    msg.what = MSG_WHAT_START;
                    msg.setData(data);
                    handler.sendMessage(msg);

                    // The "file" and "fileParameter" values are read out of params and passed
                    // alongside it to the HTTP call.
                    resp = HttpManager.openUrl(url, httpMethod, params, params.getValue("file"),params.getValue("fileParameter"));
                    LogUtil.i(TAG, resp);
                    // A null or empty body is reported through the exception message, so the
                    // handler never receives an empty success.
                    if (resp != null && !"".equals(resp)) {
                        // Rechecked after the blocking call because the stack may have been
                        // evicted or cleared while the request was in flight.
                        if(httpStacks.indexOf(httpStack)!=-1){
                            SendMessageByHandle(handler,MSG_WHAT_SUCCESS,data,resp);
                        }


                    } else {
                        if(httpStacks.indexOf(httpStack)!=-1){
                            HttpException weiboException = new HttpException(resp);
                            SendMessageByHandle(handler,MSG_WHAT_EXCEPTION,data,weiboException);
                        }
                    }
                } catch (Exception e) {
                    // Failures of a request that is no longer tracked are only printed, not sent
                    // to the handler.
                    if(httpStacks.indexOf(httpStack)!=-1){
                        HttpException weiboException = new HttpException(resp, e);
                        SendMessageByHandle(handler,MSG_WHAT_EXCEPTION,data,weiboException);
                    }else{
                        e.printStackTrace();
                    }
                }finally {
                    // Runs on every exit, including the early return, so a finished request stops
                    // counting as live; remove drops only the first equal entry.
                    httpStacks.remove(httpStack);
                }
            }
        };
        mExecutorService.execute(runnable);
    }
    

	
	/**
	 * Builds one message from the given what code, attached object and request Bundle, and posts
	 * it to the handler's queue so it is handled on that handler's thread.
	 */
	public void SendMessageByHandle(Handler handler,int msg_what,Bundle data,Object msg_obj){
		 Message msg = handler.obtainMessage();
         msg.what = msg_what;
         msg.obj=msg_obj;
         msg.setData(data);
         handler.sendMessage(msg);
	}
    

    /**
     * Empties the live list, so every pending or running request skips its remaining messages; the
     * SINGER slot keeps its stack, and removing that stack again on the next SINGER request
     * changes nothing.
     */
    public void clear(){
        httpStacks.clear();
    }




    /**
     * Same flow as the first request method, but forwards baos to HttpManager.openUrl and builds
     * its messages inline instead of through SendMessageByHandle.
     */
    public void request(final String url, final Parameters params, final String httpMethod, final HttpStack httpStack, final Handler handler,
    		 final ByteArrayOutputStream baos) {
        RequestType requestType=httpStack.getRequestType();
        if(requestType==RequestType.SINGER){
            httpStacks.removeAll(httpSingerStacks);
            httpSingerStacks.clear();
            httpSingerStacks.add(httpStack);
            httpStacks.addAll(httpSingerStacks);
        }else{
            httpStacks.add(httpStack);
        }

        runnable = new Runnable() {
            @Override
            public void run() {
                Bundle data = new Bundle();
                data.putSerializable("httpStack", httpStack);
                String resp = "";
                try {
                    if(httpStacks.indexOf(httpStack)==-1){
                        return;
                    }
                    Message msg = handler.obtainMessage();
                    msg.what = MSG_WHAT_START;
                    msg.setData(data);
                    handler.sendMessage(msg);
                    resp = HttpManager.openUrl(url, httpMethod, params, params.getValue("file"),params.getValue("fileParameter"),baos);
                    LogUtil.i(TAG, resp);
                    if (resp != null && !"".equals(resp)) {
                        if(httpStacks.indexOf(httpStack)!=-1){
                            msg = handler.obtainMessage();
                            msg.what = MSG_WHAT_SUCCESS;
                            msg.obj = resp;
                            msg.setData(data);
                            handler.sendMessage(msg);
                        }


                    } else {
                        if(httpStacks.indexOf(httpStack)!=-1){
                            HttpException weiboException = new HttpException(resp);
                            msg = handler.obtainMessage();
                            msg.what = MSG_WHAT_EXCEPTION;
                            msg.obj = weiboException;
                            msg.setData(data);
                            handler.sendMessage(msg);
                        }
                    }

                } catch (Exception e) {
                    if(httpStacks.indexOf(httpStack)!=-1){

                        HttpException weiboException = new HttpException(resp, e);
                        Message msg = handler.obtainMessage();
                        msg.what = MSG_WHAT_EXCEPTION;
                        msg.obj = weiboException;
                        msg.setData(data);
                        handler.sendMessage(msg);
                    }else{
                        e.printStackTrace();
                    }

                }finally {
                    httpStacks.remove(httpStack);

                }
            }
        };
        mExecutorService.execute(runnable);

    }
    
    
    /**
     * Same flow again, this time forwarding an array of output streams to HttpManager.openUrl.
     */
    public void request(final String url, final Parameters params, final String httpMethod, final HttpStack httpStack, final Handler handler,
   		 final ByteArrayOutputStream[] baos) {
       RequestType requestType=httpStack.getRequestType();
       if(requestType==RequestType.SINGER){
           httpStacks.removeAll(httpSingerStacks);
           httpSingerStacks.clear();
           httpSingerStacks.add(httpStack);
           httpStacks.addAll(httpSingerStacks);
       }else{
           httpStacks.add(httpStack);
       }

       runnable = new Runnable() {
           @Override
           public void run() {
               Bundle data = new Bundle();
               data.putSerializable("httpStack", httpStack);
               String resp = "";
               try {
                   if(httpStacks.indexOf(httpStack)==-1){
                       return;
                   }
                   Message msg = handler.obtainMessage();
                   msg.what = MSG_WHAT_START;
                   msg.setData(data);
                   handler.sendMessage(msg);
                   resp = HttpManager.openUrl(url, httpMethod, params, params.getValue("file"),params.getValue("fileParameter"),baos);
                   LogUtil.i(TAG, resp);
                   if (resp != null && !"".equals(resp)) {
                       if(httpStacks.indexOf(httpStack)!=-1){
                           msg = handler.obtainMessage();
                           msg.what = MSG_WHAT_SUCCESS;
                           msg.obj = resp;
                           msg.setData(data);
                           handler.sendMessage(msg);
                       }


                   } else {
                       if(httpStacks.indexOf(httpStack)!=-1){
                           HttpException weiboException = new HttpException(resp);
                           msg = handler.obtainMessage();
                           msg.what = MSG_WHAT_EXCEPTION;
                           msg.obj = weiboException;
                           msg.setData(data);
                           handler.sendMessage(msg);
                       }
                   }

               } catch (Exception e) {
                   if(httpStacks.indexOf(httpStack)!=-1){

                       HttpException weiboException = new HttpException(resp, e);
                       Message msg = handler.obtainMessage();
                       msg.what = MSG_WHAT_EXCEPTION;
                       msg.obj = weiboException;
                       msg.setData(data);
                       handler.sendMessage(msg);
                   }else{
                       e.printStackTrace();
                   }

               }finally {
                   // As in the other overloads, the stack leaves the live list however run ends.
                   httpStacks.remove(httpStack);

               }
           }
       };
       mExecutorService.execute(runnable);

   }





}
