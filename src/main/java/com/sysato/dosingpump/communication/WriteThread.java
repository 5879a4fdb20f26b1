/*
 * Builds Modbus request frames from the first queued command string and writes them to the
 * socket's output stream, then schedules a delayed timeout message. run() starts a background
 * thread that parses the space-separated decimal fields (slave address, function code, start
 * offset, optional count) and hands them to the builder for that function code. Each builder adds
 * a fixed base to the offset, fills the shared buffer, appends the CRC that
 * ModbusCommand.Funct_CRC16 leaves in CRC16L/CRC16H, and writes the frame. setSocket must come
 * before run, or out is still null when a builder writes.
 */
package com.sysato.dosingpump.communication;

import android.os.Message;
import android.util.Log;

import com.sysato.dosingpump.comman.MyHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

public class WriteThread implements Runnable {
	private static final String TAG = "WorkActivity";

	/**
	 * Written by the background thread on each run; rcount keeps its previous value when the
	 * command string has only three fields.
	 */
	public int funcCode;
	public int raddr;
	public int rcount;
	private Socket socket = null;
	private OutputStream out = null;
	/**
	 * Shared by the parser in run and by every builder; most builders replace it with an array
	 * sized to the frame, but modbus04 and modbus05 write into whichever array is current.
	 */
	private byte[] buffer = null;
	private ModbusCommand command = null;
	private MyHandler handler;
	public WriteThread(MyHandler handler, ModbusCommand cmd) {
		this.handler = handler;	
		this.command = cmd;
		buffer = new byte[60] ;  			
	}
	
	/**
	 * If getOutputStream throws, the trace is printed and out keeps its earlier value.
	 */
	public void setSocket(Socket socket) {
		this.socket = socket;	
		if (null != socket) { 				
    		try {
				out = socket.getOutputStream();				
			} catch (Exception e) {				
				e.printStackTrace();
			}    	
		}				
	}
	
	

	/**
	 * Shuts down the socket's output first, then closes the stream; closing a Socket's stream also
	 * closes the socket itself.
	 */
	public void stopWrite() {
        try {
			if (null != out) {
				socket.shutdownOutput();
				out.close();							
			} 
		} catch (Exception e) {			
			e.printStackTrace();
		}
    }
	
	public void setHandler(MyHandler handler) {
		this.handler = handler;
	}
	
	public void setModbusCommand(ModbusCommand cmd) {
		this.command = cmd;
	}
	
	public void run() {
		// Parsing and writing run on a new thread so this call returns at once; the timeout
		// message below is posted from the calling thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (command == null || command.cmdList.isEmpty()) {
					return;
				}

				// Only the first entry of cmdList is sent and it is not removed here; e.g. "1 3 0
				// 2" means slave 1, function 3, offset 0, count 2.
				String [] cmds = command.cmdList.get(0).split(" ");
				for (int i = 0;i<cmds.length;i++) {
					// Each field is parsed as decimal and narrowed to a byte; the builders then
					// overwrite these bytes with the real frame.
					buffer[i] = (byte) Integer.parseInt(cmds[i]);
					Log.i("ROCK","cmds:"+cmds[i]);
				}
				funcCode = Integer.parseInt(cmds[1]);
				raddr = Integer.parseInt(cmds[2]);
				if (cmds.length > 3) {
					Log.i("ROCK","cmds[0]:"+cmds[0]+"cmds[1]:"+cmds[1]+"cmds[2]:"+cmds[2]+",cmds[3]:"+cmds[3]);
					rcount = Integer.parseInt(cmds[3]);
				}
				Log.i("rock","raddr:"+raddr +",rcount:"+rcount);
				// Codes 5 and 6 take no count field; their values come from command.valueCoil and
				// command.valueHold.
				if (funcCode == 0x01) {
					modbus01((byte) Integer.parseInt(cmds[0]),raddr,Integer.parseInt(cmds[3]));
				} else if (funcCode == 0x2) {
					modbus02((byte) Integer.parseInt(cmds[0]),raddr,Integer.parseInt(cmds[3]));
				} else if (funcCode == 0x3) {
					modbus03((byte) Integer.parseInt(cmds[0]),raddr,Integer.parseInt(cmds[3]));
				} else if (funcCode == 0x4) {
					modbus04((byte) Integer.parseInt(cmds[0]),raddr,Integer.parseInt(cmds[3]));
				} else if (funcCode == 0x5) {
					modbus05((byte) Integer.parseInt(cmds[0]),raddr);
				} else if (funcCode == 0x6) {
					modbus06((byte) Integer.parseInt(cmds[0]),raddr);
				} else if (funcCode == 15) {
					modbus0F((byte) Integer.parseInt(cmds[0]),raddr,Integer.parseInt(cmds[3]));
				}  else if (funcCode == 16) {
					modbus10((byte) Integer.parseInt(cmds[0]),raddr,Integer.parseInt(cmds[3]));
				}
			}
		}) .start( );		

		// Send a msg to start timeout detection about 3S
		if (handler != null ) {
			// Message what 0x06 carries command.operate and fires after 3000 ms unless the handler
			// side removes it first.
			Message delayMsg =  handler.obtainMessage();
			delayMsg.what = 0x06;
			if (command != null) {
				delayMsg.obj = command.operate;
			}

			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			handler.sendMessageDelayed(delayMsg,3000);
		}

	}

	// Read coils
	public void modbus01(byte slaveAddress, int startReg, int regCount) {
		// Coils start at 0x1001, so offset 0 gives bytes 0x10 and 0x01, high byte first.
		startReg += 0x1001;
		try {
			buffer = new byte[8];
			buffer[0] = slaveAddress;
			buffer[1] = 0x01;
			buffer[2] = (byte) (startReg >> 8);
			buffer[3] = (byte) (startReg & 0xff);
			buffer[4] = (byte) (regCount >> 8);
			buffer[5] = (byte) (regCount & 0xff);
			// The CRC covers the first 6 bytes, and its low byte is placed before the high byte.
			ModbusCommand.Funct_CRC16(buffer, 6);
			buffer[6] = ModbusCommand.CRC16L;
			buffer[7] = ModbusCommand.CRC16H;
			out.write(buffer,0,8);
			out.flush();
		} catch (IOException e) {			
			e.printStackTrace();
		}
	}
	// Read Dry contact
	public void modbus02(byte slaveAddress, int startReg, int regCount) {
		// Discrete inputs use base 0x2001; the frame layout matches modbus01.
		startReg += 0x2001;
		try {
			buffer = new byte[8];
			buffer[0] = slaveAddress;
			buffer[1] = 0x02;
			buffer[2] = (byte) (startReg >> 8);
			buffer[3] = (byte) (startReg & 0xff);
			buffer[4] = (byte) (regCount >> 8);
			buffer[5] = (byte) (regCount & 0xff);
			ModbusCommand.Funct_CRC16(buffer, 6);
			buffer[6] = ModbusCommand.CRC16L;
			buffer[7] = ModbusCommand.CRC16H;
			out.write(buffer,0,8);
			out.flush();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
 
	public void modbus03(byte slaveAddress, int startReg, int regCount) {
		// Holding registers use base 0x3001; the log shows each byte as a signed decimal.
		startReg += 0x3001;
		try {
			buffer = new byte[8];
			buffer[0] = slaveAddress;
			buffer[1] = 0x03;
			buffer[2] = (byte) (startReg >> 8);
			buffer[3] = (byte) (startReg & 0xff);
			buffer[4] = (byte) (regCount >> 8);
			buffer[5] = (byte) (regCount & 0xff);
			ModbusCommand.Funct_CRC16(buffer, 6);
			buffer[6] = ModbusCommand.CRC16L;
			buffer[7] = ModbusCommand.CRC16H;
			String sentText = "";
			for (int i = 0; i < 8; i++) {
				sentText += " " + buffer[i];
			}
			Log.i("rock", "发送字节：" + sentText);
			out.write(buffer,0,8);
			out.flush();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	// Read register
	public void modbus04(byte slaveAddress, int startReg, int regCount) {
		// Input registers use base 0x4001, and this builder fills the current buffer without
		// allocating a new one.
		startReg += 0x4001;

		try {
			buffer[0] = slaveAddress;
			buffer[1] = 0x04;
			buffer[2] = (byte) (startReg >> 8);
			buffer[3] = (byte) (startReg & 0xff);
			buffer[4] = (byte) (regCount >> 8);
			buffer[5] = (byte) (regCount & 0xff);
			ModbusCommand.Funct_CRC16(buffer, 6);
			buffer[6] = ModbusCommand.CRC16L;
			buffer[7] = ModbusCommand.CRC16H;
			out.write(buffer,0,8);
			out.flush();
			Log.i("ROCK","here:");
		} catch (Exception e) {
			Log.i("ROCK","ERROR:"+e);
			e.printStackTrace();
		}
	}
 
	public void modbus05(byte slaveAddress, int startReg) {
		// The raw offset indexes valueCoil: a stored 1 sends 0xFF00, and any other value sends
		// 0x0000.
		startReg += 0x1001;
		try {
			int regValue = 0;	
			if (command.valueCoil[startReg - 0x1001] == 1) {
				regValue = 0xff00;
			}
		
			buffer[0] = slaveAddress;
			buffer[1] = 0x05;
			buffer[2] = (byte) (startReg >> 8);
			buffer[3] = (byte) (startReg & 0xff);
			buffer[4] = (byte) (regValue >> 8);
			buffer[5] = (byte) (regValue & 0xff);
			ModbusCommand.Funct_CRC16(buffer, 6);
			buffer[6] = ModbusCommand.CRC16L;
			buffer[7] = ModbusCommand.CRC16H;
			Log.i("Rockk:","modbus05："+buffer[0]+buffer[1]+buffer[2]+buffer[3]+buffer[4]+buffer[5]+buffer[6]+buffer[7]);
			out.write(buffer,0,8);
			out.flush();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	 
	public void modbus06(byte slaveAddress, int startReg) {
		// The value sent is valueHold at the raw offset, split into a high byte and then a low
		// byte.
		startReg += 0x3001;  
		try {
			buffer = new byte[8];
			buffer[0] = slaveAddress;
			buffer[1] = 0x06;
			buffer[2] = (byte) (startReg >> 8);
			buffer[3] = (byte) (startReg & 0xff);
			buffer[4] = (byte) (command.valueHold[startReg - 0x3001] >> 8);
			buffer[5] = (byte) (command.valueHold[startReg - 0x3001] & 0xff);
			ModbusCommand.Funct_CRC16(buffer, 6);
			buffer[6] = ModbusCommand.CRC16L;
			buffer[7] = ModbusCommand.CRC16H;
			out.write(buffer,0,8);
			Log.i("Rockk:","modbus06："+buffer[0]+buffer[1]+buffer[2]+buffer[3]+buffer[4]+buffer[5]+buffer[6]+buffer[7]);
			out.flush();
		} catch (Exception e) {			
			e.printStackTrace();
		}     

	}
	// Set register
	public void modbus10(byte slaveAddress, int startReg, int regCount) {
		startReg += 0x3001;

		try {
			int j = 0;
			int regValue = 0;
			// The length is 7 header bytes, 2 bytes per register and 2 CRC bytes; e.g. a count of
			// 2 gives 13 bytes, with the CRC at indexes 11 and 12.
			buffer = new byte[9 + regCount*2];
			buffer[0] = slaveAddress;
			buffer[1] = 0x10;
			buffer[2] = (byte) (startReg >> 8);
			buffer[3] = (byte) (startReg & 0xff);
			buffer[4] = (byte) (regCount >> 8);
			buffer[5] = (byte) (regCount & 0xff);
			// The byte-count field holds regCount*2 and wraps if the count exceeds 127.
			buffer[6] = (byte) (regCount * 2);
			for (int i = 0; i < regCount* 2; i+=2) {
				// j walks valueHold from the raw offset while i steps two bytes at a time through
				// the data area.
				regValue = command.valueHold[startReg - 0x3001 + j];
				Log.i("ROCK","10-DATA:"+regValue);
				buffer[i+7] = (byte)(regValue >> 8);
				buffer[i+8] = (byte)(regValue & 0xff);
				j++;
			}
			
			ModbusCommand.Funct_CRC16(buffer, 7 + regCount*2);
			buffer[7 + regCount*2] = ModbusCommand.CRC16L;
			buffer[8 + regCount*2] = ModbusCommand.CRC16H;
			out.write(buffer,0,buffer.length);
			out.flush();
			StringBuffer sb=new StringBuffer();
			for(int i=0;i<7;i++) {
				sb.append(String.format("%x ", buffer[i]));
							
			}

		} catch (Exception e) {			
			e.printStackTrace();
		}   
		
	}
 
	public void modbus0F(byte slaveAddress, int startReg, int regCount) {
		startReg += 0x1001;
		
		int dataByte = 0x00;
		int bitCount = 0;  //记录当前共接收了几位数据
		int byteIndex = 0;  //标记要发送的第几个字节
				
		int byteCount = 0;
		// byteCount is regCount/8 rounded up; e.g. 10 coils need 2 data bytes.
		if ((regCount % 8) == 0) {
			byteCount = regCount / 8;
		} else {
			byteCount = regCount / 8 + 1; 
		}
		try {
			buffer = new byte[9 + byteCount];
			buffer[0] = slaveAddress;
			buffer[1] = 0x0f;
			buffer[2] = (byte) (startReg >> 8);
			buffer[3] = (byte) (startReg & 0xff);
			buffer[4] = (byte) ((regCount >> 8) & 0xff);
			buffer[5] = (byte) (regCount & 0xff);
			buffer[6] = (byte) byteCount;
			
			bitCount = 0;
			byteIndex = 0;
			// Coils are packed with the lowest bit first, coil i at bit i%8; e.g. 10 coils with
			// only the first and tenth set give 0x01 and then 0x02.
			for (int i = 0; i < regCount; i++) {
				if (command.valueCoil[startReg - 0x1001 + i] == 1) {
					dataByte |= (1 << bitCount);
				}
				bitCount++;
				if (bitCount == 8) {
					buffer[7 + byteIndex] = (byte) dataByte;
					byteIndex++;
					dataByte = 0;
					bitCount = 0;
				}
			}
			// Stores the last, partly filled byte; the remaining high bits stay zero.
			if (bitCount > 0) {
			    buffer[7 + byteIndex] = (byte) dataByte;
			}
			
			// The CRC covers the 7 header bytes plus the packed data, which matches the write
			// length of 9 + byteCount.
			ModbusCommand.Funct_CRC16(buffer, 7 + byteCount);
			buffer[7 + byteCount] = ModbusCommand.CRC16L;
			buffer[8 + byteCount] = ModbusCommand.CRC16H;
			
			out.write(buffer,0,9 + byteCount);
			out.flush();
		} catch (Exception e) {			
			e.printStackTrace();
		}    	

	}

}
