import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.Deflater;

/**
 * Packs the readable bundle sources N.txt into the game's resource bundles N.res (N = 0, 1, 2).
 * A resource id packs its place: offset = (id & 0xFFFF) * 4 and length = id >> 16. Each resource
 * is laid at its offset; the build fails where one is longer than its id's length or runs into
 * the next.
 *
 * A record is a line "kind id arguments..." followed by indented body lines.
 *   picture id width height rrggbb  a blank placeholder of one flat opaque colour
 *   ints id values...               byte 0 unused, byte 1 = 32, then 32-bit big-endian values
 *                                   (decimal, or hex as 0x...)
 *   bytes id values...              the values as bytes
 *   strings id                      one string a body line (\n for a line break), as writeInt(count)
 *                                   then writeUTF of each
 *   track id                        one section a body line: type segments width gradient corner
 *                                   left right next, written as 11 bytes
 *   tone id tempo notes...          a sound: byte 1 = 1 (tone), then a ringing tone; notes are c..b
 *                                   with an optional '#' and an octave 1..4, or p for a pause
 */
public class ResPack
{
    /** A '#' standing alone starts a comment, outside string bodies; a sharp note such as c#2 is none. */
    static final String COMMENT = "(^|\\s)#(\\s.*|$)";

    public static void main( String[] args ) throws IOException
    {
        Path out = Paths.get( args[ 1 ] );
        Files.createDirectories( out );
        // Always exactly three bundles, 0.res to 2.res; a missing N.txt stops the build with an
        // exception before later bundles are written.
        for ( int n = 0; n < 3; n++ )
        {
            Path source = Paths.get( args[ 0 ], n + ".txt" );
            Files.write( out.resolve( n + ".res" ), pack( Files.readAllLines( source, StandardCharsets.UTF_8 ), source ) );
        }
    }

    /**
     * Lays each record at the offset its id names and returns a bundle long enough for the
     * farthest id's slot; bytes no record covers stay zero.
     */
    static byte[] pack( List<String> lines, Path source ) throws IOException
    {
        TreeMap<Integer, byte[]> byOffset = new TreeMap<>();
        int size = 0;
        for ( int i = 0; i < lines.size(); i++ )
        {
            // A line holding only a comment becomes empty and is skipped like a blank one.
            String line = lines.get( i ).replaceAll( COMMENT, "" ).trim();
            if ( line.isEmpty() )
                continue;
            List<String> body = new ArrayList<>();
            // Only lines starting with a space join the body; a blank or tab-indented line ends it
            // and is read as a record of its own.
            while ( i + 1 < lines.size() && lines.get( i + 1 ).startsWith( " " ) )
                body.add( lines.get( ++i ).trim() );
            String[] head = line.split( "\\s+" );
            // The id is decimal only; parseInt rejects a 0x form.
            int id = Integer.parseInt( head[ 1 ] );
            // Example: id 2097155 (0x00200003) gives offset 3 * 4 = 12 and length 0x20 = 32.
            int offset = ( id & 0xFFFF ) * 4, length = id >>> 16;
            byte[] data = build( head, body );
            // This checks the id's own length only; running into the next resource is checked
            // after all records are read.
            if ( data.length > length )
                throw new IOException( source + ": " + id + " holds " + data.length + " bytes, its id allows " + length );
            if ( byOffset.put( offset, data ) != null )
                throw new IOException( source + ": two resources at offset " + offset );
            // The declared length, not the data length, sets the size, so the last slot is zero
            // padded to its full length.
            size = Math.max( size, offset + length );
        }
        byte[] bundle = new byte[ size ];
        int end = 0;
        // TreeMap iterates by ascending offset, so each resource need only be checked against the
        // end of the one before it; that end is its actual data, not its declared length.
        for ( Map.Entry<Integer, byte[]> resource : byOffset.entrySet() )
        {
            int offset = resource.getKey();
            byte[] data = resource.getValue();
            if ( offset < end )
                throw new IOException( source + ": the resource at " + offset + " starts before the one ahead of it ends at " + end );
            System.arraycopy( data, 0, bundle, offset, data.length );
            end = offset + data.length;
        }
        return bundle;
    }

    static byte[] build( String[] head, List<String> body ) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream( bytes );
        List<String> values = new ArrayList<>( List.of( head ).subList( 2, head.length ) );
        // String bodies are kept whole, so '#' and inner spaces stay in the text.
        if ( !head[ 0 ].equals( "strings" ) )
            for ( String line : body )
                values.addAll( List.of( line.replaceAll( COMMENT, "" ).split( "\\s+" ) ) );
        // Splitting a body line that is only a comment yields one empty token.
        values.removeIf( String::isEmpty );
        switch ( head[ 0 ] )
        {
        case "picture":
            // Width and height are decimal; the colour is hex without 0x.
            picture( out, Integer.parseInt( values.get( 0 ) ), Integer.parseInt( values.get( 1 ) ), Integer.parseInt( values.get( 2 ), 16 ) );
            break;
        case "ints":
            out.writeShort( 32 );
            for ( String v : values )
                out.writeInt( Integer.decode( v ) );
            break;
        case "bytes":
            for ( String v : values )
                out.writeByte( Integer.parseInt( v ) );
            break;
        case "strings":
            // A body line of spaces only is trimmed to an empty string and still counted.
            out.writeInt( body.size() );
            for ( String s : body )
                out.writeUTF( s.replace( "\\n", "\n" ) );
            break;
        case "track":
            // Eight values make a section; fewer than eight left over are dropped.
            for ( int s = 0; s + 8 <= values.size(); s += 8 )
            {
                int corner = Integer.parseInt( values.get( s + 4 ) );
                out.writeByte( 0 );
                for ( int f = 0; f < 4; f++ )
                    out.writeByte( Integer.parseInt( values.get( s + f ) ) );
                // Corner is written low byte first, unlike the big-endian ints: 300 gives 0x2C
                // then 0x01.
                out.writeByte( corner );
                out.writeByte( corner >> 8 );
                out.writeByte( Integer.parseInt( values.get( s + 5 ) ) );
                out.writeByte( Integer.parseInt( values.get( s + 6 ) ) );
                out.writeByte( 0 );
                out.writeByte( Integer.parseInt( values.get( s + 7 ) ) );
            }
            break;
        case "tone":
            out.writeShort( 1 );
            out.write( tone( Integer.parseInt( values.get( 0 ) ), values.subList( 1, values.size() ) ) );
            break;
        default:
            throw new IOException( "unknown kind " + head[ 0 ] );
        }
        return bytes.toByteArray();
    }

    /**
     * Tag 12, pixel-data length, palette entries, width, height, bit depth, colour key (0xFF: none),
     * the IDAT payload of an indexed-colour PNG (every pixel palette entry 0), then the palette.
     */
    static void picture( DataOutputStream out, int width, int height, int rgb ) throws IOException
    {
        // Each scanline is a filter byte 0 and width bytes of palette index 0, all zero: width 10,
        // height 2 gives 22 bytes.
        byte[] scanlines = new byte[ ( width + 1 ) * height ];
        Deflater deflater = new Deflater( Deflater.BEST_COMPRESSION );
        deflater.setInput( scanlines );
        deflater.finish();
        // All-zero input deflates far smaller than itself, so this buffer takes the whole stream
        // in one call.
        byte[] idat = new byte[ scanlines.length + 64 ];
        int idatLength = deflater.deflate( idat );
        out.writeShort( 12 );
        // The payload length is written in 16 bits.
        out.writeShort( idatLength );
        out.writeByte( 1 );
        out.writeShort( width );
        out.writeShort( height );
        out.writeByte( 8 );
        out.writeByte( 0xFF );
        out.write( idat, 0, idatLength );
        out.writeByte( rgb >> 16 );
        out.writeByte( rgb >> 8 );
        out.writeByte( rgb );
    }

    /**
     * Bit packer state shared by calls; each tone pads to a whole byte, so a call always leaves
     * bitCount at 0.
     */
    static long bits;
    static int bitCount;
    static ByteArrayOutputStream toneBytes;

    /**
     * Appends the low count bits of value, most significant first, emitting each completed byte.
     */
    static void bits( int value, int count )
    {
        for ( int b = count - 1; b >= 0; b-- )
        {
            bits = ( bits << 1 ) | ( ( value >> b ) & 1 );
            if ( ++bitCount == 8 )
            {
                toneBytes.write( ( int ) bits );
                bits = 0;
                bitCount = 0;
            }
        }
    }

    /** A ringing tone of one pattern: the tempo, then each note an eighth long, a scale change before a new octave. */
    static byte[] tone( int tempo, List<String> notes )
    {
        toneBytes = new ByteArrayOutputStream();
        List<int[]> instructions = new ArrayList<>();
        int scale = -1;
        for ( String note : notes )
        {
            // Index in "c d ef g a b" plus 1: c 1, d 3, e 4, f 5, g 7, a 9, b 11; '#' adds 1 (c#
            // 2). An unknown letter gives 0, as a pause does.
            int value = note.equals( "p" ) ? 0 : "c d ef g a b".indexOf( note.charAt( 0 ) ) + 1 + ( note.charAt( 1 ) == '#' ? 1 : 0 );
            // Octave digit 1..4 becomes scale 0..3; a pause keeps the current scale, so it adds no
            // scale change, and a leading pause matches the starting -1.
            int octave = note.equals( "p" ) ? scale : note.charAt( note.length() - 1 ) - '1';
            if ( octave != scale )
                instructions.add( new int[] { 2, scale = octave, 2 } );
            // Note: value in the top 4 of 9 bits, duration code 3 in the next 3, last 2 bits zero.
            instructions.add( new int[] { 1, ( value << 5 ) | ( 3 << 2 ), 9 } );
        }
        bits( 2, 8 );           // command length
        bits( 0x25 << 1, 8 );   // ringing tone programming, filler
        bits( 0x1D, 7 );        // sound
        bits( 1, 3 );           // basic song
        bits( 0, 4 );           // no title
        bits( 1, 8 );           // one pattern
        bits( 0, 9 );           // pattern A, no loop
        // The count includes the tempo instruction written next.
        bits( instructions.size() + 1, 8 );
        bits( 4, 3 );
        // Five bits, so tempo wraps above 31.
        bits( tempo, 5 );
        for ( int[] instruction : instructions )
        {
            bits( instruction[ 0 ], 3 );
            bits( instruction[ 1 ], instruction[ 2 ] );
        }
        // Pads the last partial byte with zeros before the end byte.
        while ( bitCount != 0 )
            bits( 0, 1 );
        bits( 0, 8 );           // command end
        return toneBytes.toByteArray();
    }
}
