import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

/** A generic screen for use by SavageCanvas. */
public abstract class SavageScreen
{
	/** The offscreen buffer. */
	public Image imgBuffer;
	
	/** The buffer and current Graphics/DirectGraphics. */
	public Graphics gfxBuffer = null, curGraphics = null;
	public DirectGraphics curDirectGraphics = null;
	
	/** Pointer the the parent SavageCanvas. Sometimes used for flip, etc. */
	public SavageCanvas_NOKIAUI pCanvas = null;
	
	/** Builds the CRC32 table used for PNG generation. */
	public SavageScreen()
	{
		// The CRC table is static but is rebuilt each time a screen is constructed.
		crcBuildTable();
	}
	
	/** Set the frame of reference to draw from. */
	public final void setGraphics( Graphics g )
	{
		curGraphics = g;
		
		// The Nokia DirectGraphics wrapper is refreshed each time the target Graphics changes.
		curDirectGraphics = DirectUtils.getDirectGraphics( g );
	}

	/** States. */
	public abstract void saveState();
	
	/** Do stuff based on keys. */
	public void keyReleased( int keyCode ) { }
	public void keyPressed( int keyCode ) { }
	
	/** Last key pressed. */
	public int nLastKey = 0;
	
	/** Has a new key been pressed? */
	public boolean bKeyPressed = false;
	
	/** Get the last key pressed. */
	public final int getKeyPressed()
	{
		// Reading the key clears the new-key flag, so each press is reported once.
		bKeyPressed = false;
		
		return nLastKey;
	}
	
	/** Has a new key been pressed? */
	public final boolean hasKeyPressed()
	{
		boolean bKey = bKeyPressed;
		
		bKeyPressed = false;
		
		return bKey;
	}
	
	/** Clear the screen. */
	public final void clear()
	{
		curGraphics.setClip( 0, 0, pCanvas.nScrWidth, pCanvas.nScrHeight );
		
		curGraphics.setColor( 0, 0, 0 );
		curGraphics.fillRect( 0, 0, pCanvas.nScrWidth, pCanvas.nScrHeight );
	}
	
	/** Clear the current clipping rectangle. */
	public final void clearClip()
	{
		curGraphics.setClip( 0, 0, pCanvas.nScrWidth, pCanvas.nScrHeight );
	}
	
	/** Selects a system font to fit in the window. */
	public final Font selectFont( int nFace, int nStyle, int nDivider )
	{
		Font font = null, fontTest = null;
		int nFontHeight = 0, nFontHeightTest = 0, nFontSizePx = 0;
		int i = 0, nFontSizes[] = null;
		int nScrHeightDivided = pCanvas.nScrHeight / nDivider;
		
		nFontSizes = new int[ 3 ];
		
		nFontSizes[ 0 ] = Font.SIZE_LARGE;
		nFontSizes[ 1 ] = Font.SIZE_MEDIUM;
		nFontSizes[ 2 ] = Font.SIZE_SMALL;
		
		/* Try sizes from large to small; 'font' keeps the last one that was too big. */
		for ( i = 0; i < nFontSizes.length; i++ )
		{
			fontTest = Font.getFont( nFace, nStyle, nFontSizes[ i ] );
			
			nFontHeightTest = fontTest.getHeight();
			
			// Sizes go large to small and the loop stops at the first font shorter than the target
			// height, leaving 'font' as the last one that was not.
			if ( nFontHeightTest < nScrHeightDivided )
				break;
			
			font = fontTest;
			nFontHeight = nFontHeightTest;
		}
		
		nFontHeightTest = nScrHeightDivided - nFontHeightTest;
		
		if ( nFontHeightTest < 0 ) nFontHeightTest = 0 - nFontHeightTest;
		
		// If even the largest font fits, it is returned directly.
		if ( font == null ) return fontTest;
		
		nFontSizePx = nScrHeightDivided - nFontHeight;
		
		if ( nFontSizePx < 0 ) nFontSizePx = 0 - nFontSizePx;
		
		// Of the two candidates around the target height, the one whose height is closer wins;
		// ties go to the larger font.
		if ( nFontHeightTest < nFontSizePx ) return fontTest;
		
		return font;
	}
	
	/** Internal variables for flip(). */
	public long msNow = -1, msNext = -1, msLag = 0;
	
	/** Flip back buffer. */
	public final void flip( long msFps )
	{
		if ( msFps == 0 )
		{
			pCanvas.flip();
			
			msLag = 0;
			msNext = -1;
			
			return;
		}
		
		// msLag carries time already behind schedule into the wait, so slow frames shorten the
		// next sleep.
		msNow = System.currentTimeMillis() + msLag;
		
		// The first timed call, or the first after flip(0), starts the schedule at the current
		// time.
		if ( msNext < 0 ) msNext = System.currentTimeMillis();
		
		try
		{
			if ( msNow < msNext )
				Thread.sleep( msNext - msNow );
	    	
			msNow = System.currentTimeMillis();
			
			msLag += msNow - msNext;
			
			// Lag is capped at one frame period so one long stall skips at most one flip.
			if ( msLag > msFps ) msLag = msFps;
		}
		catch ( Exception ex ) { }
		
		msNext = System.currentTimeMillis() + msFps;
		
		// When lag reached a full frame period, the flip is skipped to catch up; the frame is
		// dropped, not drawn late.
		if ( msLag < msFps )
		{
			pCanvas.flip();
			
			msLag = 0;
		}
	}
	
	/** Load prefs from RMS. */
	public final void loadPrefs( String szRecordStore, int[] nArrPrefs )
    {
    	try
        {
    		DataInputStream dataStream = null;
    		ByteArrayInputStream byteStream = null;
    		RecordStore rs = null;
    		
    		rs = RecordStore.openRecordStore( szRecordStore, true );
    		
    		byteStream = new ByteArrayInputStream( rs.getRecord( 1 ) );
    		dataStream = new DataInputStream( byteStream );
    		
    		// Reading only goes ahead when the record holds at least as many bytes as the array
    		// has entries; the stored count then drives the loop and may not match the array
    		// length.
    		if ( dataStream.available() >= nArrPrefs.length )
    		{
    			int nArrSize = dataStream.readInt();
    			
    			for ( int i = 0; i < nArrSize; i++ )
    				nArrPrefs[ i ] = dataStream.readInt();
    		}
    		
    		rs.closeRecordStore();
    	}
    	catch ( Exception ex ) { }
    }
    
    /** Save prefs to RMS. */
    public final void savePrefs( String szRecordStore, int[] nArrPrefs )
    {
    	int nArrSize = nArrPrefs.length;
    	
    	try
        {
    		DataOutputStream dataStream = null;
    		ByteArrayOutputStream byteStream = null;
    		RecordStore rs = null;
    		
    		rs = RecordStore.openRecordStore( szRecordStore, true );
    		
    		byteStream = new ByteArrayOutputStream();
    		dataStream = new DataOutputStream( byteStream );
    		
    		dataStream.writeInt( nArrSize );
    		
    		for ( int i = 0; i < nArrSize; i++ )
    			dataStream.writeInt( nArrPrefs[ i ] );
    		
    		byte[] byteArray = byteStream.toByteArray();
    		
    		try
    		{
    			// Prefs always live in record 1; setRecord fails when the store is new, so the
    			// record is added instead.
    			rs.setRecord( 1, byteArray, 0, byteArray.length );
    		}
    		catch ( InvalidRecordIDException invRecIdEx )
    		{
    			/* Record 1 doesn't exist yet, so create it. */
    			rs.addRecord( byteArray, 0, byteArray.length );
    		}
    		
    		rs.closeRecordStore();
    	}
    	catch ( Exception ex ) { }
    }
    
    /** Information on loaded resource bundles. */
    public static int resource_bundle = -1, resource_offset = 0;
    public static InputStream isRes = null;
    public static byte[] resource_buffer;
    
    /** Open a resource bundle. */
	public final int resOpenBundle( int which, int flags )
	{
		if ( which < 0 )
		{
			return 0;
		}
		
		// The low 4 bits pick the bundle file "<n>.res"; the remaining bits are read into variant.
		int bundle = which & 0x0f;
		int variant = which >> 4;
		String filename = bundle + ".res";
		
		/* Run the GC. */
		System.gc();
		
		/* Open the resource. */
		try
		{
			/* Flag 1 forces a reload of an already opened bundle. */
			if ( ( resource_bundle == bundle ) && ( ( flags & 1 ) == 0 ) )
			{
				return 0;
			}
			
			/* Release any resources currently loaded. */
			resCloseBundle();
			
			isRes = getClass().getResourceAsStream( filename );
			
			resource_bundle = bundle;
			resource_offset = 0;
		}
		catch ( Exception exOpenRes )
		{
			return 0;
		}
		
		return 0;
	}
	
	/** Close a resource bundle. */
	public final void resCloseBundle()
	{
		try
		{
			if ( isRes != null )
			{
				isRes.close();
				isRes = null;
			}
		}
		catch ( Exception e ) { }
		
		if ( resource_buffer != null )
			resource_buffer = null;
		
		resource_bundle = -1;
		resource_offset = 0;
		
		/* Run the GC. */
		System.gc();
	}
	
	/* Seek to the specified ID. */
	public final void resSeek( int which )
	{
		// Seeking goes to the index word for the id, not to the resource data itself.
		int byte_offset = ( which & 0xFFFF ) << 2;
		
		if ( resource_buffer != null )
		{
			// The entire PAK file is in memory.
			
			resource_offset = byte_offset;
			
		}else{
			
			try
			{
				// The PAK file was not loaded, so seek.
				
				if ( byte_offset < resource_offset )
				{
					/* We need to go backwards. Open the resource again. */
					resOpenBundle( resource_bundle, 1 );
					
				}else{
					byte_offset -= resource_offset;
				}
				
		   		// skip may advance fewer bytes than asked (a buffered stream stops at the end of
		   		// its buffer), so it is repeated until the whole distance is covered or the stream
		   		// ends.
		   		long n = 1;
		   		for ( int skipped = 0; ( skipped < byte_offset ) && ( n > 0 ); skipped += n )
		   			n = isRes.skip( byte_offset - skipped );
		   		
		   		resource_offset += byte_offset;
				
			}catch ( Exception ex ) { }
		}
		
		return;
	}
	
	/* Load a block of resource indices and return the byte array that was loaded. */
	public final byte[] resLoadBlock( int first, int last )
	{
		/* Extract the offset to the first index. Also extract the size of the block. */
		int block_offset = ( first & 0xFFFF ) << 2;
		// Each index is a 32-bit word at (id & 0xFFFF) * 4; the block spans from the first id's
		// word to the last id's word plus the last id's high 16 bits. E.g. first 2, last
		// 0x00050003 gives 12 + 5 - 8 = 9 bytes.
		int block_size = ( ( ( last & 0xFFFF ) << 2 ) + ( last >> 16 ) ) - block_offset;
		
		/* Allocate a buffer large enough to read the block. */
		byte[] buffer = new byte[ block_size ];
		
		if ( resource_buffer != null )
		{
			System.arraycopy( resource_buffer, block_offset, buffer, 0, block_size );
			
			resource_offset = block_offset + block_size;
			
		}else{
		
			/* Seek to the right place in the file. */
			resSeek( first );
			
			/* Read the data! */
			try
			{
				// read may return fewer bytes than requested, so it loops until the buffer is full
				// or the stream ends.
				for ( int offset = 0, n = 0; ( offset != buffer.length ) && ( n != -1 ); offset += n )
			    		n = isRes.read( buffer, offset, buffer.length - offset );
			    		
			    	resource_offset += block_size;
			}
			catch ( Exception ex ) { }
		}
		
		return buffer;
	}
	
	public final byte[] resReadBytes( int nReadBytes )
	{
		byte[] b = new byte[ nReadBytes ];
		
		if ( resource_buffer != null )
		{
			System.arraycopy( resource_buffer, resource_offset, b, 0, nReadBytes );
			
			resource_offset += nReadBytes;
			
		}else{
			
			try
			{
				for ( int offset = 0, n = 0; ( offset != b.length ) && ( n != -1 ); offset += n )
			    		n = isRes.read( b, offset, b.length - offset );
			    		
			    	resource_offset += nReadBytes;
			}
			catch ( Exception ex ) { }
		}
		
		return b;
	}
	
	public final int resReadByte()
	{
		int nRead = 0;
		
		if ( resource_buffer != null )
			nRead = resource_buffer[ resource_offset++ ];
		else{
			
			try
			{
				nRead = isRes.read();
				
				resource_offset++;
			}
			catch ( Exception ex ) { }
		}
		
		// Masking turns the signed byte into 0..255; end of stream (-1) reads as 255.
		return nRead & 0xFF;
	}
	
	/* Load a resource into memory. */
	public final byte[] resLoad( int which )
	{
		return resLoadBlock( which, which );
	}
	
	/* Load an image resource into memory. */
	public final Image resLoadImage( int which )
	{
		byte[] pixeldata, palette;
		int width, height, hdr, bpp, colortype;
		Image i = null;
		
		/* Seek to the right place in the file. */
		resSeek( which );
		
		/* Load the PNG block into a buffer. */
		try
		{
			// The tag is big-endian 16-bit; 12, as Sprite.load reads it too, means just the 11
			// fixed bytes read here, and a larger tag's extra header bytes are skipped below.
			hdr = resReadByte() << 8;
			hdr |= resReadByte();
			
			int num_pixels = resReadByte() << 8;
			num_pixels |= resReadByte();
			
			int num_palette = resReadByte();
			
			// Width and height are stored as big-endian 16-bit values.
			width = resReadByte() << 8;
			width |= resReadByte();
			
			height = resReadByte() << 8;
			height |= resReadByte();
			
			bpp = resReadByte();
			colortype = resReadByte();
			
			// Skip to the end of the header
			for ( int x = 12; x < hdr; x++ )
				resReadByte();
			
			pixeldata = resReadBytes( num_pixels );
			// The palette has num_palette RGB triplets, 3 bytes each.
			palette = resReadBytes( num_palette * 3 );
			
			i = createImageEx( width, height, bpp, colortype, pixeldata, palette );
		}
		catch ( Exception ex ) { }
		
    		return i;
	}

	public final int[] resLoadIntArray( int which )
	{
		return resLoadIntArray( which, false );
	}
	
	/* Convert a resource block into an array of integers. */
	public final int[] resLoadIntArray( int which, boolean little_endian )
	{
		int[] array = null;
		byte[] buffer = null;
		
		/* First load the resource. */
		buffer = resLoad( which );
		
		/* Read out the type and data size. */
		int offset = 0;
		offset++; // ignore the type.
		int data_size = 0xFF & buffer[ offset++ ];
		int array_len = ( buffer.length - 2 ) >> ( data_size >> 4 ); // Number of entries; 'data_size >> 4' gives the shift for 8, 16 and 32-bit values.
		
		array = new int[ array_len ];
		
		for ( int i = 0; i < array_len; i++ )
		{
			if ( !little_endian )
			{
				/* NOTE: Big endian byte-ordering assumed. */
				for ( int shift = ( data_size - 8 ); shift >= 0; shift -= 8 )
					array[ i ] |= ( 0xFF & buffer[ offset++ ] ) << shift;
				
			}else{
				
				for ( int shift = 0; shift < data_size; shift += 8 )
					array[ i ] |= ( 0xFF & buffer[ offset++ ] ) << shift;
			}
		}
		
		/* Clean up. */
		buffer = null;
		
		/* Run the GC. */
		System.gc();
		
		return array;
	}
	
	/* Convert a resource block into an array of Strings. */
	public final String[] resLoadStringArray( int which )
	{
		String[] array = null;
		ByteArrayInputStream bais = new ByteArrayInputStream( resLoad( which ) );
		DataInputStream dis = new DataInputStream( bais );
		
		try
		{
			int array_len = dis.readInt();
			
			array = new String[ array_len ];
			
			for ( int i = 0; i < array_len; i++ )
			{
				array[ i ] = dis.readUTF();

				System.out.println( i + ": " + array[ i ] );
			}
			
			dis.close();
			dis = null;
			bais.close();
			bais = null;
		}
		catch ( Exception ex ) { }
		
		/* Run the GC. */
		System.gc();
		
		return array;
	}

	// Some shortcuts for PNG conversion.
	
	public static final byte[] PNG_HEADER =
	{
		( byte ) 0x89, 0x50, 0x4E, 0x47, // PNG magic
		0x0D, 0x0A, 0x1A, 0x0A, // Rest of PNG signature magic
		0, 0, 0, 0x0D, // Length of header chunk.
		0x49, 0x48, 0x44, 0x52, // IHDR
		0, 0, 0, 0, // Width (4 bytes)
		0, 0, 0, 0, // Height (4 bytes)
		0x00, 0x03, 0x00, 0x00, 0x00, // Bit depth, Color type, Compression type, Filter type, Interlace type
	};

	public static final byte[] IEND_BLOCK =
	{
		0x00, 0x00, 0x00, 0x00, // Block size
		0x49, 0x45, 0x4E, 0x44, // IEND
		( byte ) 0xAE, 0x42, 0x60, ( byte ) 0x82, // Checksum
	};

	/** Create an Image from binary data and a palette. */
	public static Image createImageEx( int width, int height, int bpp, int colortype, byte[] pixeldata, byte[] palette )
	{
		return createImageEx( width, height, bpp, colortype, pixeldata, palette, 0 );
	}
	
	/** Create an Image from binary data and a palette. */
	public static Image createImageEx( int width, int height, int bpp, int colortype, byte[] pixeldata, byte[] palette, int flags )
	{
		Image imgRet = null;
		byte[] png = null;
		int png_size = 0;
		int png_ofs = 0;
		
		try
		{
			// Here we build the PNG block. First create a buffer large enough for all the data.
			png_size += PNG_HEADER.length;
			png_size += pixeldata.length; // IDAT
			png_size += palette.length; // PLTE
			png_size += IEND_BLOCK.length; // IEND
			// The 30 extra bytes are the IHDR CRC (4) plus length, type and CRC for PLTE and IDAT
			// (12 each); PNG_HEADER already holds the IHDR length and type.
			png_size += 30; // Length fields, checksums, and the nested chunks
			
			/* Add 13 more bytes for the tRNS data block. */
			if ( colortype != 0xFF )
				png_size += 13;
			
			png = new byte[ png_size ];
			
			/* PNG magic. */
			System.arraycopy( PNG_HEADER, 0, png, 0, PNG_HEADER.length );
			
			/* Write in the image width and height. */
			png[ 19 ] = ( byte )( width & 0xFF );
			png[ 18 ] = ( byte )( width >> 8 );
			png[ 23 ] = ( byte )( height & 0xFF );
			png[ 22 ] = ( byte )( height >> 8 );
			
			/* Bit depth. */
			png[ 24 ] = ( byte )( bpp );
			
			png_ofs += PNG_HEADER.length;
			
			// The CRC covers the chunk type and data (from offset 12), not the length field, as
			// PNG requires.
			int crc = crcCalc( png, 12, PNG_HEADER.length - 12, 0xFFFFFFFF );
			
			png[ png_ofs++ ] = ( byte )( ( crc & 0xFF000000 ) >> 24 );
			png[ png_ofs++ ] = ( byte )( ( crc & 0xFF0000 ) >> 16 );
			png[ png_ofs++ ] = ( byte )( ( crc & 0xFF00 ) >> 8 );
			png[ png_ofs++ ] = ( byte )( crc & 0xFF );
			
			/* Add the palette block. */
			int chunk_size = palette.length;
			
			png[ png_ofs++ ] = ( byte )( ( chunk_size & 0xFF000000 ) >> 24 );
			png[ png_ofs++ ] = ( byte )( ( chunk_size & 0xFF0000 ) >> 16 );
			png[ png_ofs++ ] = ( byte )( ( chunk_size & 0xFF00 ) >> 8 );
			png[ png_ofs++ ] = ( byte )( chunk_size & 0xFF );
			
			int chunkType = 0x504C5445;
			
			png[ png_ofs++ ] = ( byte )( ( chunkType & 0xFF000000 ) >> 24 );
			png[ png_ofs++ ] = ( byte )( ( chunkType & 0xFF0000 ) >> 16 );
			png[ png_ofs++ ] = ( byte )( ( chunkType & 0xFF00 ) >> 8 );
			png[ png_ofs++ ] = ( byte )( chunkType & 0xFF );
			
			System.arraycopy( palette, 0, png, png_ofs, palette.length );
			
			// Backing up 4 bytes brings the chunk type into the CRC with the palette data.
			crc = crcCalc( png, png_ofs - 4, palette.length + 4, 0xFFFFFFFF );
			
			png_ofs += palette.length;
			
			png[ png_ofs++ ] = ( byte )( ( crc & 0xFF000000 ) >> 24 );
			png[ png_ofs++ ] = ( byte )( ( crc & 0xFF0000 ) >> 16 );
			png[ png_ofs++ ] = ( byte )( ( crc & 0xFF00 ) >> 8 );
			png[ png_ofs++ ] = ( byte )( crc & 0xFF );
			
			/* If an alpha-channel was passed, add the tRNS block. */
			if ( colortype != 0xFF )
			{
				png[ png_ofs++ ] = 0;
				png[ png_ofs++ ] = 0;
				png[ png_ofs++ ] = 0;
				// tRNS length is 1: one alpha byte for palette entry 0, taken from colortype.
				png[ png_ofs++ ] = 1;
				
				int chunkType_tRNS = 0x74524E53;
				
				png[ png_ofs++ ] = ( byte )( ( chunkType_tRNS & 0xFF000000 ) >> 24 );
				png[ png_ofs++ ] = ( byte )( ( chunkType_tRNS & 0xFF0000 ) >> 16 );
				png[ png_ofs++ ] = ( byte )( ( chunkType_tRNS & 0xFF00 ) >> 8 );
				png[ png_ofs++ ] = ( byte )( chunkType_tRNS & 0xFF );
				
				png[ png_ofs ] = ( byte )( colortype );
				
				// Five bytes: the 4-byte chunk type and the single alpha byte.
				crc = crcCalc( png, png_ofs - 4, 5, 0xFFFFFFFF );
				
				png_ofs += 1;
				
				png[ png_ofs++ ] = ( byte )( ( crc & 0xFF000000 ) >> 24 );
				png[ png_ofs++ ] = ( byte )( ( crc & 0xFF0000 ) >> 16 );
				png[ png_ofs++ ] = ( byte )( ( crc & 0xFF00 ) >> 8 );
				png[ png_ofs++ ] = ( byte )( crc & 0xFF );
			}
			
			/* Add the Image data block. */
			chunk_size = pixeldata.length;
			
			png[ png_ofs++ ] = ( byte )( ( chunk_size & 0xFF000000 ) >> 24 );
			png[ png_ofs++ ] = ( byte )( ( chunk_size & 0xFF0000 ) >> 16 );
			png[ png_ofs++ ] = ( byte )( ( chunk_size & 0xFF00 ) >> 8 );
			png[ png_ofs++ ] = ( byte )( chunk_size & 0xFF );
			
			chunkType = 0x49444154;
			
			png[ png_ofs++ ] = ( byte )( ( chunkType & 0xFF000000 ) >> 24 );
			png[ png_ofs++ ] = ( byte )( ( chunkType & 0xFF0000 ) >> 16 );
			png[ png_ofs++ ] = ( byte )( ( chunkType & 0xFF00 ) >> 8 );
			png[ png_ofs++ ] = ( byte )( chunkType & 0xFF );
			
			System.arraycopy( pixeldata, 0, png, png_ofs, pixeldata.length );
			
			crc = crcCalc( png, png_ofs - 4, pixeldata.length + 4, 0xFFFFFFFF );
			
			png_ofs += pixeldata.length;
			
			png[ png_ofs++ ] = ( byte )( ( crc & 0xFF000000 ) >> 24 );
			png[ png_ofs++ ] = ( byte )( ( crc & 0xFF0000 ) >> 16 );
			png[ png_ofs++ ] = ( byte )( ( crc & 0xFF00 ) >> 8 );
			png[ png_ofs++ ] = ( byte )( crc & 0xFF );
			
			/* IEND */
			System.arraycopy( IEND_BLOCK, 0, png, png_ofs, IEND_BLOCK.length );
		}
		catch ( Exception ex )
		{
			return null;
		}
		
		// Finally return the Image object.
		
		/* Flag 0x10 selects the Nokia DirectUtils image loader. */
		if ( ( flags & 0x10 ) != 0 )
			imgRet = DirectUtils.createImage( png, 0, png.length );
		else
			imgRet = Image.createImage( png, 0, png.length );
		
		return imgRet;
	}

	/** CRC32 table. */
	public static int[] crc_table = null;

	/** This function creates the table. */
	public static void crcBuildTable()
	{
		int c = 0, k = 0;
		int base_n = 0xEDB88320;
		
		crc_table = new int[ 256 ];
		
		for ( int n = 0; n <= 255; n++ )
		{
			c = n;
			
			for ( k = 0; k < 8; k++ )
			{
				if ( ( c & 1 ) == 1 )
					c = base_n ^ ( c >>> 1 );
				
				else
					c = ( c >>> 1 );
			}
			
			crc_table[ n ] = c;
		}
	}

	/** This is the CRC32 calculation used to make the image work properly. */
	public static int crcCalc( byte[] buffer, int offset, int length, int crc )
	{
		int c = crc;

		for ( int n = 0; n < length; n++ )
			c = crc_table[ ( c ^ buffer[ n + offset ] ) & 0xFF ] ^ ( c >>> 8 );

		// The caller passes 0xFFFFFFFF as the start value and the result is inverted here, giving
		// the standard CRC32 used in PNG chunks.
		return ( c ^ 0xFFFFFFFF );
	}


	public void paint( Graphics g ){ }


	/** Load a sound by ID from the current resource bundle. */
	public final int sndLoad( int nSoundId )
	{
		return pCanvas.sndLoad( nSoundId );
	}

	/** Play a sound! */
	public final void sndPlay( int nSoundId, int nLoops, int nVolume )
	{
		pCanvas.sndPlay( nSoundId, nLoops, nVolume );
	}
	
	/** Stop playing a sound! */
	public final void sndStop( int nSoundId )
	{
		pCanvas.sndStop( nSoundId );
	}

	/** Look for a cached image associated with a resource. */
	public final Image cacheFindImage( int nResourceId )
	{
		return pCanvas.cacheFindImage( nResourceId );
	}

	/** Add a new image to the cache. */
	public final void cacheAddImage( int nResourceId, Image pImage )
	{
		pCanvas.cacheAddImage( nResourceId, pImage );
	}
}
