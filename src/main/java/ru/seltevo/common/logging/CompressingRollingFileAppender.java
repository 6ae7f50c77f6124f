/*
 * Log4j file appender that counts the bytes it writes and rolls the log once it reaches a size
 * limit. Rolling shifts older gzip archives up one index, compresses the current log into
 * name.1.gz and starts the file again. subAppend checks the count after every event and calls
 * rollOver. setQWForFiles supplies the counting writer that this check reads. maxBackupIndex
 * bounds the archive numbering, and the oldest archive is deleted first.
 */
package ru.seltevo.common.logging;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Writer;
import java.util.zip.GZIPOutputStream;

import org.apache.log4j.FileAppender;
import org.apache.log4j.Layout;
import org.apache.log4j.helpers.CountingQuietWriter;
import org.apache.log4j.helpers.LogLog;
import org.apache.log4j.helpers.OptionConverter;
import org.apache.log4j.spi.LoggingEvent;

public class CompressingRollingFileAppender
    extends FileAppender
{
    /**
     * Limit in bytes. Rolling happens after the event that brings the count to this value or
     * beyond, so a file can exceed it by one event.
     */
    protected long	maxFileSize = 10 * 1024 * 1024; // 10Mb
    /**
     * Highest archive suffix kept. Zero or less keeps no archive, and rolling then only empties
     * the log.
     */
    protected int	maxBackupIndex = 1;
    
    public int getMaxBackupIndex()
    {
        return maxBackupIndex;
    }
    
    public long getMaximumFileSize()
	{
        return maxFileSize;
    }
    
    public void setMaxBackupIndex( int maxBackups )
    {
        this.maxBackupIndex = maxBackups;
    }
    
    public void setMaxFileSize( String maxFileSize )
    {
        // Accepts log4j size text such as "20MB" (20971520 bytes). Text that can't be parsed falls
        // back to the current limit plus one byte.
        this.maxFileSize = OptionConverter.toFileSize( maxFileSize, this.maxFileSize + 1 );
    }
    
    public CompressingRollingFileAppender()
    {
    }
    
    public CompressingRollingFileAppender( Layout layout, String filename, boolean append )
        throws IOException
    {
        super( layout, filename, append );
    }
    
    @Override
    public void activateOptions()
    {
        super.activateOptions();
        // Here setAppend only logs a warning and leaves the inherited append flag as it was.
        setAppend( false );
    }
    
    public void setAppend( boolean flag )
    {
        // Overrides the inherited setter with a warning, so the value passed in is ignored.
        LogLog.warn( "Compression rolling appender doesn't support append option(always set to false)" );
    }
    
    protected void rollOver()
    {
        boolean truncate = true;
        if( maxBackupIndex > 0 ) {
            
            // Example with maxBackupIndex 3: name.3.gz is deleted, .2.gz becomes .3.gz, .1.gz
            // becomes .2.gz, and the live log is then gzipped into the freed .1.gz.
            File currentFile = new File( fileName + '.' + maxBackupIndex + ".gz" );
            
            if( currentFile.exists() ) {
                currentFile.delete();
            }
            
            // Counting down keeps each rename from overwriting an archive that has not moved yet.
            for( int i = maxBackupIndex - 1; i >= 1; i-- ) {
                currentFile = new File( fileName + "." + i + ".gz" );
                if( currentFile.exists() ) {
                    File zipFile = new File( fileName + '.' + (i + 1) + ".gz" );
                    LogLog.debug( "Renaming file " + currentFile + " to " + zipFile );
                    currentFile.renameTo( zipFile );
                }
            }
            
            File zipFile = new File( fileName + ".1.gz" );
            
            // The log is closed before it is read and compressed, so buffered output is already
            // written out.
            this.closeFile();
            
            currentFile = new File( fileName );
            LogLog.debug( "Renaming file " + currentFile + " to " + zipFile );
            
            truncate = renameWithGzip( currentFile, zipFile );
        }
        
        // Reopening with append false starts an empty file and a new CountingQuietWriter, so the
        // byte count starts again at zero. A log that could not be archived is appended to.
        try {
            // This will also close the file. This is OK since multiple
            // close operations are safe.
            this.setFile( fileName, !truncate, bufferedIO, bufferSize );
        }
        catch( IOException e ) {
            LogLog.error( "setFile(" + fileName + ", false) call failed.", e );
        }
    }
    
    protected void setQWForFiles( Writer writer )
    {
        // subAppend casts qw to CountingQuietWriter to read the byte count, so qw must be of this
        // type.
        this.qw = new CountingQuietWriter( writer, errorHandler );
    }
    
    @Override
    protected void subAppend( LoggingEvent event )
    {
        super.subAppend( event );
        // fileName is null until a file has been set.
        if( fileName != null && ((CountingQuietWriter) qw).getCount() >= maxFileSize ) {
            this.rollOver();
        }
    }
    
    /**
     * Writes the contents of from into to as gzip, then deletes from, and returns true. An
     * IOException is only logged, from is left in place, and the answer is false.
     */
    private boolean renameWithGzip( File from, File to ) {
        try {
            byte data[];
            try( FileInputStream fis = new FileInputStream( from ) ) {
                data = new byte[fis.available()];
                fis.read( data );
            }
            
            try( FileOutputStream fos = new FileOutputStream( to ); GZIPOutputStream gzipos = new GZIPOutputStream( fos ) ) {
                gzipos.write( data, 0, data.length );
                
                gzipos.finish();
                gzipos.flush();
            }
            
            // The source is deleted only after the gzip stream has been closed without an
            // exception.
            from.delete();
            return true;
        }
        catch (IOException e) {
            LogLog.error( "Error compress log file [" + from + "] to zip file [" + to + "]", e );
            return false;
        }
    }
}
