/*
 * Streams bytes into a LOB attribute of one remote row by forwarding each write to the application
 * module's writeLob, addressed by the row set id, row handle and attribute name captured at
 * construction; flush sends an empty array through the same call and close ends the transfer with
 * closeLob.
 */
package oracle.jbo.client.remote;

import java.io.IOException;
import java.io.OutputStream;

import oracle.jbo.JboException;
import oracle.jbo.Transaction;
import oracle.jbo.domain.DomainOwnerInterface;

public class LobDomainOutputStream extends OutputStream {

    ApplicationModuleImpl am;
    int rsId;
    int rowId;
    String attrId;
    Object[] args;

    /**
     * The transaction must be an ApplicationModuleImpl, the owner a RowImpl and its handle an
     * Integer, or a ClassCastException is thrown here.
     */
    public LobDomainOutputStream(Transaction transaction, DomainOwnerInterface domainOwnerinterface, String attrName) {
        am = (ApplicationModuleImpl)transaction;
        RowImpl row = (RowImpl)domainOwnerinterface;
        rsId = row.getRSIId();
        rowId = ((Integer)row.getHandle()).intValue();
        attrId = attrName;
    }

    public void write(int i) throws IOException {
        write(new byte[] { (byte)i}, 0, 1);
    }


    public void write(byte [] b, int off, int len) throws IOException {
        if(b == null) {
            throw new JboException(new NullPointerException());
        }
        else if(off < 0 || off > b.length || len < 0 ||
                   (off + len) < 0) {
            throw new JboException(new IndexOutOfBoundsException());
        }
        else if(b.length == 0 || len != 0) {
            if (len > b.length)
                len = b.length;
            byte [] workBuf = b;
            // For b of 10 bytes, off 2 and len 3, bytes 2 to 4 are copied into a new 3-byte array;
            // when len equals b.length the caller's array is sent as is.
            if(len != b.length) {
                workBuf = new byte[len];
                System.arraycopy(b, off, workBuf, 0, len);
            }
            am.writeLob(rsId, rowId, attrId, workBuf);
        }
    }


    public void flush() throws IOException {
        super.flush();
        byte byteArray[] = new byte [0];
        am.writeLob(rsId, rowId, attrId, byteArray);
    }


    public void close() throws IOException {
        am.closeLob(rsId, rowId, attrId, false, false);
        super.close();
    }
}
