/*
 * Manages one TCP connection to an HSM at a fixed address. The constructor only stores settings.
 * login opens the socket, sends a login request through sendAndReceive and checks the reply's
 * error code. sendAndReceive writes a command and reads back a reply of 12 header bytes followed
 * by the remaining bytes the header announces. repair is close followed by login, and close resets
 * the socket and both streams to null.
 */
package com.quatetix.device.socket;

import com.quatetix.device.bean.GlobalData;
import com.quatetix.device.crypto.CryptoException;
import com.quatetix.device.socket.bean.ReqLogin;
import com.quatetix.device.socket.bean.RespHeader;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.logging.Logger;

public class HSMSocket {
	private Logger logger = GlobalData.logger;
	private String ip;
	private String passwd;
	private int port;
	private int connectTimeout;
	private int serviceTimeout;
	private Socket socket;
	private OutputStream out;
	private InputStream in;

    public HSMSocket(String ip, String passwd, int port,
            int connectTimeout, int serviceTimeout)  throws CryptoException
    {
    	this.ip = ip;
 	    this.passwd = passwd;
 	    this.port = port;
 	    this.connectTimeout = connectTimeout;
 	    this.serviceTimeout = serviceTimeout;
    }
    
    public void repair() throws CryptoException {
        logger.info("repair");

        this.close();
   	    this.login();
        
        logger.info("repair->return");
    }
    
    /**
     * Requires a successful login: with out still null, the write throws and is reported as a send
     * failure.
     */
    public byte[] sendAndReceive(byte[] command) throws CryptoException {

	    try {
	        out.write(command);
	        out.flush();
	    } catch (Exception e) {
	        throw new CryptoException("发送命令失败[ "+e.getMessage()+" ]");
	    }
	    
	    ByteArrayOutputStream outStream = new ByteArrayOutputStream();
	
	    // 读取返回响应
	    byte [] buf = null;
	    RespHeader header = null;
	    
	    int retLen = 0;
	    	
	    try {
	    	// The header has a fixed length of 12 bytes. End of stream before all 12 arrive is an
	    	// error.
	    	buf = new byte[12];
	    	// the header may arrive in several segments
	    	retLen = 0;
	    	while (retLen < buf.length) {
	    		int n = in.read(buf, retLen, buf.length - retLen);
	    		if (n == -1) {
	    			break;
	    		}
	    		retLen += n;
	    	}
	    	if (buf.length != retLen) {
	    		throw new CryptoException("读取返回头错误");
	    	}
	
	    	outStream.write(buf);
	
	    	header = new RespHeader(buf);
	
	    	// The header's total length counts the header itself. For example, a total of 40 with
	    	// a header size of 12 leaves 28 body bytes.
	    	int iLeftLen = header.getTotalLength() - header.size();
	    	// The buffer is capped at MAX_BUFFER_SIZE, so large bodies are read in several passes.
	    	// A total shorter than the header gives a negative size, whose exception the catch
	    	// below wraps.
	    	buf = new byte[(iLeftLen > GlobalData.MAX_BUFFER_SIZE) ? GlobalData.MAX_BUFFER_SIZE
	    	            : iLeftLen];
	
	    	while (iLeftLen > 0) {
	    	    retLen = in.read(buf, 0, buf.length);
	    	    if(retLen == -1) {
	    	    	throw new CryptoException("读取响应错误");
	    	    }else{
	    	    	outStream.write(buf, 0, retLen);
		    	    iLeftLen -= retLen;
	    	    }
	    	}
	    } catch (Exception e) {
	        throw new CryptoException("读取返回响应失败[ "+e.getMessage()+" ]");
	    }
	
	    // The result holds the header and then the body, so callers such as login parse it from
	    // offset 0.
	    return outStream.toByteArray();
	}
    
    public void login() throws CryptoException
    {
        ReqLogin lrh = new ReqLogin();
        // getBytes without a charset encodes the password in the platform default charset.
        lrh.setConnectPwd(passwd.getBytes());

        byte [] revBuffer = null;
	    byte [] sendBuffer = lrh.encode();

	    try {
	        socket = new Socket();
	        // Both timeouts are given in seconds and converted to milliseconds. A value of 0 means
	        // no timeout for the connect or for each read.
	        socket.connect(new InetSocketAddress(ip, port) , connectTimeout * 1000);
			socket.setSoTimeout(serviceTimeout * 1000);

			in = socket.getInputStream();
			out = socket.getOutputStream();
			
			revBuffer = this.sendAndReceive(sendBuffer);
	    } catch (Exception e) {
	    	// Closing on failure returns the object to its unconnected state, so repair or a later
	    	// login can open a fresh socket.
	    	close();
	        throw new CryptoException(e);
	    }
	    
	    RespHeader header = new RespHeader(revBuffer);
		if (header.getErrorCode() != 0) {
			close();
			throw new CryptoException("Socket["+this+"] 返回["+header.getErrorInfo()+"]");
		}
    }


	public String getIp() {
		return ip;
	}

	public void close() {
		// Each resource is closed separately, so one failed close does not skip the others. A
		// field is set to null only if its close succeeded.
		if (this.in != null) {
			try {
				this.in.close();
				this.in = null;
			} catch (Exception e) {
			}
		}

		if (this.out != null) {
			try {
				this.out.close();
				this.out = null;
			} catch (Exception e) {
			}
		}

		if (this.socket != null) {
			try {
				this.socket.close();
				this.socket = null;
			} catch (Exception e) {
			}
		}
	}
	
	@Override
	public String toString(){
		// Gives "null" once the socket is closed, and is used in error messages.
		return this.socket+"";
	}
}
