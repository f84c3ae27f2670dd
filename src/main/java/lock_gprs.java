/*
 * Gates access to the game behind an activation code kept in record 1 of the "ops_" record store,
 * where buffer byte 0 holds a state (0 new, 1 awaiting a typed code, 9 unlocked) and the remaining
 * bytes hold ASCII digits. startApp loads or generates that record and starts the game at once
 * when the state is 9. Otherwise it reads a string table from the "/lgx" resource and builds a
 * form. commandAction then checks the code online over HTTP or against a typed number, saves the
 * buffer and, once the state reaches 9, clears the form and starts the game.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Date;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

public class lock_gprs extends MainMidlet implements CommandListener{
	
	
	
	private byte[] buffer=null;
	private String[] local;
	public void startApp(){
		int j=DartGameCanvas.if_locked;
		try{
			
			// The second argument creates the store when it is absent, so a first run takes the
			// else branch and generates a fresh code.
			RecordStore rs=RecordStore.openRecordStore("ops_",true);
			if(rs.getNumRecords()>0){
				buffer=new byte[rs.getRecordSize(1)];
				rs.getRecord(1,buffer,0);
				if(j!=0){
				generateCode("511");
				rs.addRecord(buffer, 0, buffer.length);
			}
			}else{
				generateCode("511");
				rs.addRecord(buffer, 0, buffer.length);
				
			}
			rs.closeRecordStore();
			rs=null;
			// A stored state of 9 means activation already succeeded, so the game starts and the
			// form is skipped.
			if(buffer[0]==9){
				buffer=null;
				super.startApp();
				if(j==0){
				return;
			}
			}
			
			// load the localized strings
			DataInputStream in=new DataInputStream(getClass().getResourceAsStream("/lgx"));
			int len=in.readInt();
			local=new String[len];
			int i=0;
			while(i<len){
				local[i]=in.readUTF();
				i++;
				if(j!=0){
					break;
				}
			}
			in.close();
			in=null;
			System.gc();
			buildForm();
			
		}catch(Exception ex){
			System.out.println(ex.toString());
		}
	}
	private void buildForm(){
		try{
			// Drops whatever is shown; the cast fails harmlessly when the current screen is not a
			// Form.
			Form t=(Form)Display.getDisplay(this).getCurrent();
			Display.getDisplay(this).setCurrent(null);
			t=null;
		}catch(Exception ex){}
		Form F=new Form(local[0]);
		F.addCommand(new Command(local[3],Command.EXIT,0));
		F.addCommand(new Command(local[2],Command.SCREEN,0));
		// In state 0 the form offers only a message plus exit and check commands; any other state
		// adds the numeric code field at item index 1, which commandAction reads back.
		if(buffer[0]==0){
			F.append(((String)(String.valueOf(local[1])+"\n"+local[4])));
			if(DartGameCanvas.if_locked==0){
				F.setCommandListener(this);
				Display.getDisplay(this).setCurrent(F);
				F=null;
				System.gc();
			return;
			}
		}
		F.append(local[7]);
		F.append(new TextField(local[8],"",10,TextField.NUMERIC));
		F.addCommand(new Command(local[9],Command.SCREEN,1));
		F.setCommandListener(this);
		Display.getDisplay(this).setCurrent(F);
		F=null;
		System.gc();
	}
	private void generateCode(String s){
		int j=DartGameCanvas.if_locked;
		String t=Long.toString(new Date().getTime());
		// Appends the last three digits of the current millisecond time, e.g. "511" becomes
		// "511472", giving code1 "511" and code2 "472", with a1=2, a2=7, a3=4.
		s=(String)(s+String.valueOf(t.substring(t.length()-3)));
		t="";
		try{
		int ql=(s.length()-3);
		String code1=s.substring(0,ql);
		String code2=s.substring(ql);
		int a1=Integer.parseInt(code2.substring(code2.length()-1));
		int a2=Integer.parseInt(code2.substring(code2.length()-2,code2.length()-1));
		int a3=Integer.parseInt(code2.substring(code2.length()-3,code2.length()-2));
		int i=0;
		if(code1.length()==1){
		int p=(Integer.parseInt(code1)+a1)%10;
		t=(String)(t+a1+p+code2);
		if(j==0){
		}
		}
		if(code1.length()==2){
			int p2=Integer.parseInt(code1.substring(0,1));
			int p21=Integer.parseInt(code1.substring(1));
			int p22=(p2+a2)%10;
			int p23=(p21+a1)%10;
			t=(String)(t+a1+p22+p23+code2);
			if(j==0){
		}
		}
		if(code1.length()==3){
			int p2=Integer.parseInt(code1.substring(0,1));
			int p21=Integer.parseInt(code1.substring(1,2));
			int p22=Integer.parseInt(code1.substring(2));
			int p23=(p2+a3)%10;
			int p24=(p21+a2)%10;
			int p25=(p22+a1)%10;
			// For the example, (5+4)%10, (1+7)%10 and (1+2)%10 give t = "2"+"983"+"472" =
			// "2983472".
			t=(String)(t+a1+p23+p24+p25+code2);
		}
		// Drops the final digit, which already leads the string as a1, leaving "298347".
		t=t.substring(0,t.length()-1);
		int xx=0;
		i=0;
		while(i<t.length()){
			xx+=Integer.parseInt((String)(""+String.valueOf(t.charAt(i))));
            i++;
            if(j!=0){
            		break;
            }
		}
		// append the digit-sum check digit
		xx=xx%10;
		// Digit sum 33 gives check digit 3, so the code is "2983473".
		t=(String)(t+String.valueOf(xx));
		}catch(Exception ex){}
		// Byte 0 starts as state 0 and the digits follow as ASCII bytes.
		buffer=new byte[t.length()+1];
		buffer[0]=0;
		int i=0;
		while(i<t.length()){
			buffer[i+1]=(byte)(t.charAt(i));
		i++;
		if(j!=0){
    		break;
    }
		}
	}
	public void commandAction(Command c, Displayable d){
		int j=DartGameCanvas.if_locked;
		if(c.getCommandType()==Command.EXIT){
			Display.getDisplay(this).setCurrent(null);
			notifyDestroyed();
			if(j==0){
		return;
	}
		}
		check:{
		// The online check runs in state 0 or for the command added with the code field; another
		// non-exit command falls through to the typed-code comparison.
		if(buffer[0]==0||c.getLabel().equals(local[9])){
			int ress=0;
		try{
		// The request URL is local[10] followed by the stored digits.
		conn=(HttpConnection)Connector.open((String)(local[10]+String.valueOf(new String(buffer,1,buffer.length-1))));
		conn.setRequestMethod(HttpConnection.GET); 
		in=conn.openInputStream();
        int ch=0xff; 
        while((ress=in.read())!=-1){
        // The response is reduced to one value by XOR-ing every byte into 0xff, and that value
        // selects the next state below.
        ch^=(char)ress; 
         if(j!=0){
    		break;
    }
        }
        
        try{in.close();in=null;}catch(Exception ex){}
        try{conn.close();conn=null;}catch(Exception ex){}
		try{Thread.sleep(100);}catch(Exception ex){}
        if(ch==0xe9){
        	buffer[0]=9;
            if(j==0){
        		break check;
        	}
        }
        if(ch==0x82){
        	if(buffer[0]==1){
        		break check;
        	}
        	buffer[0]=1;
        	buildForm();
            if(j==0){
        		break check;
        	}
        	
        }
        // Any other reply in a nonzero state resets to state 0, rebuilds the form and shows the
        // local[5] error.
        if(buffer[0]!=0){
        	buffer[0]=0;
        	buildForm();
        	Display.getDisplay(this).setCurrent(new Alert(local[0],local[5],null,AlertType.ERROR),Display.getDisplay(this).getCurrent());
        }
        break check;
		}catch(Exception ex){
			try{if(in!=null)in.close();in=null;if(conn!=null)conn.close();conn=null;}catch(Exception exx){}
			Display.getDisplay(this).setCurrent(new Alert(local[0],local[5],null,AlertType.ERROR),Display.getDisplay(this).getCurrent());
            if(j==0){
        		break check;
        	}
		}
		}
		Form F=(Form)Display.getDisplay(this).getCurrent();
		TextField T=(TextField)F.get(1);
		int a=0;
		if(T.getString().length()>0){
			a=Integer.parseInt(T.getString());
			if(j!=0){
				a=0;
			}
		}
		
		String cc=new String(buffer,1,buffer.length-1);
		int b=1;
		int i=0;
		while(i<cc.length()){
			// b becomes 10 to the number of code digits, 10^7 for "2983473".
			b*=10;
			i++;
			 if(j!=0){
			    		break;
			    }
		}
		// unlock code: (code * 10421 + 1) modulo 10^digits
		if((((Long.parseLong(cc)*10421)+1)%b)==a){
			buffer[0]=9;
			if(j==0){
				break check;
			}
		}
		Display.getDisplay(this).setCurrent(new Alert(local[0],local[6],null,AlertType.ERROR),Display.getDisplay(this).getCurrent());
		}
		
		// The state is saved to record 1 after every non-exit command, so a restart resumes from
		// it.
		try{RecordStore rs=RecordStore.openRecordStore("ops_",true);rs.setRecord(1,buffer,0,buffer.length);rs.closeRecordStore();rs=null;}catch(Exception ex){}
		// On success the form is emptied, the strings are released and the game starts after a
		// five-second pause.
		if(buffer[0]==9){
			Form F=(Form)Display.getDisplay(this).getCurrent();
			Display.getDisplay(this).setCurrent(null);
			local=null;
			try{
			while(F.size()>0){F.delete(0);}
			
			}catch(Exception ex){}
			F=null;
			System.gc();
			try{Thread.sleep(5000);}catch(Exception ex){}
			System.gc();
			 super.startApp();
		}
     }
    /**
     * Shared between the request and its cleanup paths in commandAction, and nulled after closing.
     */
    InputStream in;
    HttpConnection conn;
}
