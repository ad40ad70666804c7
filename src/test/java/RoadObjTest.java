/*
 * Drives a road_obj over a hand-built track in the static Game.track_data: two 11-byte sections,
 * each with its segment count at byte 2 and its lane count at byte 3. The tests cover steering
 * toward target_x, moving through segments into the next section, bumps, repositioning ahead, and
 * a suspect on a two-lane road. Track and car are rebuilt before every test, so no change carries
 * over.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

public class RoadObjTest
{
    road_obj car;

    @Before
    public void twoSectionLoop()
    {
        // section 0: 2 segments, 3 lanes, then section 1: 1 segment, 4 lanes, then section 0
        Game.track_data = new byte[ 22 ];
        Game.track_data[ 2 ] = 2;
        Game.track_data[ 3 ] = 3;
        Game.track_data[ 10 ] = 1;
        Game.track_data[ 11 + 2 ] = 1;
        Game.track_data[ 11 + 3 ] = 4;
        Sprite sprite = new Sprite();
        sprite.nWidth = 48;
        car = new road_obj( 0, sprite, 0, 0, 0 );
        car.setAttributes( 8192, 1, 4 );
    }

    @Test
    public void movesTowardItsLaneByGripSnapsToItAndStaysOnTheRoad()
    {
        car.target_x = 50;
        car.move();
        // horz_offset counts in 1/256 of a unit, so one move from 0 toward 50 covers 512, which is
        // two units.
        assertEquals( 512, car.horz_offset );
        car.horz_offset = ( 49 << 8 ) + 100;
        car.move();
        // Starting 100/256 short of 50, the car lands exactly on 50 << 8 and does not step past
        // it.
        assertEquals( 50 << 8, car.horz_offset );
        car.target_x = 80;
        car.move();
        assertEquals( 51 << 8, car.horz_offset );
        // A target of 80 lies off this three-lane road, so it is pulled back to 51 and the car
        // moves only one unit.
        assertEquals( 51, car.target_x );
    }

    @Test
    public void followsTheNextSectionAfterItsLastSegment()
    {
        car.speed = car.cur_speed = 8192;
        for ( int i = 0; i < 4; i++ )
            car.move();
        // At this speed each segment takes two moves. Four moves clear section 0's two segments,
        // track_section then holds 11, the byte offset of section 1, and distance counts the two
        // segments passed.
        assertEquals( 11, car.track_section );
        assertEquals( 0, car.track_segment );
        assertEquals( 2, car.distance );
        car.move();
        car.move();
        assertEquals( 0, car.track_section );
        car.track_section = -1;
        car.move();
        // With track_section at -1, a move changes neither the section nor the offset.
        assertEquals( -1, car.track_section );
        assertEquals( 0, car.track_offset );
    }

    @Test
    public void aBumpPushesItOnTakesDamageAndReturnsTheSpeedLeft()
    {
        car.cur_speed = 4096;
        // From 4096, a bump at 12288 leaves the car at 8192 and returns 8192. From a standstill, a
        // bump at 1000 returns 0 and leaves it at 2024. Once damage is 64, the whole 5000 comes
        // back and the speed stays put.
        assertEquals( 8192, car.bump( 12288 ) );
        assertEquals( 8192, car.cur_speed );
        assertEquals( 4, car.damage );
        assertEquals( -50, car.target_x );
        car.cur_speed = 0;
        assertEquals( 0, car.bump( 1000 ) );
        assertEquals( 2024, car.cur_speed );
        car.damage = 64;
        assertEquals( 5000, car.bump( 5000 ) );
        assertEquals( 2024, car.cur_speed );
    }

    @Test
    public void repositionGoesAheadAcrossSectionsIntoAnotherLane()
    {
        car.reposition( 0, 0, 10, 2 );
        assertEquals( 11, car.track_section );
        assertEquals( 0, car.track_segment );
        assertEquals( 10, car.track_offset );
        assertEquals( 2, car.distance );
        assertEquals( -25, car.target_x );
        assertEquals( car.target_x << 8, car.horz_offset );
    }

    @Test
    public void onANarrowRoadTheSuspectKeepsToTheCentreAndBumpsGoOn()
    {
        Game.track_data[ 3 ] = 2;
        road_obj suspect = new road_obj( 1, car.pSprite, 0, 0, 0 );
        suspect.setAttributes( 8192, 1, 4 );
        for ( int i = 0; i < 20; i++ )
        {
            suspect.aicounter = 0;
            suspect.move();
        }
        suspect.bump( 1000 );
        assertEquals( 0, suspect.target_x );
        Game.track_data[ 3 ] = 3;
        suspect.bump( 1000 );
        assertEquals( -50, suspect.target_x );
    }
}
