/**
 * Moves one car along Game.track_data and steers it between lanes. move clamps speed, eases
 * horz_offset (8 fraction bits) toward target_x by grip, keeps it on the road and steps
 * track_offset, moving to the next segment every 64 units and to the next section at a section's
 * end. Cars with nonzero type and damage under 64 pick a new lane when aicounter runs out. bump
 * and reposition also pick lanes, from randCarPos by lane count, sharing the pseed index.
 */
public class road_obj
{
	
	public int type;
	public Sprite pSprite;
	public boolean bRendered;
	public int cur_speed;
	public int speed;
	public int track_section;
	public int track_segment;
	public int track_offset;
	public int horz_offset;
	public int vert_offset;
	public int target_x;
	public int distance;
	public int damage;
	public int max_speed;	
	public int endurance;
	public int grip;	
	/**
	 * Like every section in Game and reposition, section is the index of the section's first entry
	 * in Game.track_data (11 entries a section), and -1 leaves the object idle.
	 */
	public road_obj(int type, Sprite pSprite, int section, int offset, int horzoff)
	{		
		this.track_section=section;
		this.track_segment=0;
		this.track_offset=offset;
		this.horz_offset = horzoff;
		this.speed=0;
		this.cur_speed=this.speed;
		this.damage=0;
		this.target_x = this.horz_offset;
		this.type = type;
		this.pSprite=pSprite;
		this.distance=0;
	}
	
	/**
	 * Grip is stored shifted left by 7, so gripval 2 moves horz_offset by 256, one whole unit per
	 * move call.
	 */
	public final void setAttributes(int fspeed, int resistance, int gripval)
	{
		this.max_speed=fspeed;
		this.endurance=resistance;
		this.grip=gripval<<7;
	}
	
	public int aicounter=0;	
	public final void move()
				{
				int edge;
				 
				if(this.track_section<0)return;
				if(this.speed>this.max_speed)
				{ 
					this.speed = this.max_speed;
				}
				
				int nlanes;

				nlanes = Game.track_data[this.track_section + 3];
				if ((this.horz_offset >> 8) > this.target_x)
				{
					this.horz_offset -= this.grip;
					if ((this.horz_offset >> 8) < this.target_x)
					{
						this.horz_offset = this.target_x << 8;
					}
				}
				else if ((this.horz_offset >> 8) < this.target_x)
				{
					this.horz_offset += this.grip;
					if ((this.horz_offset >> 8) > this.target_x)
					{
						this.horz_offset = this.target_x << 8;
					}
				}
				
				// Lanes are 50 wide; with 3 lanes and a 40-wide sprite the edge is 75 - 20 = 55
				// either side of centre.
				edge = ((nlanes * 50)>>1) - (this.pSprite.nWidth >> 1);
				if ((this.horz_offset >> 8) < -edge)
				{
					this.horz_offset = -(edge << 8);
					this.target_x = this.horz_offset >> 8;
				}
				else if ((this.horz_offset >> 8) > edge)
				{
					this.horz_offset = edge << 8;
					this.target_x = this.horz_offset >> 8;
				}
				
				// cur_speed has 8 fraction bits; 16383 advances 63 units per call, so one call
				// crosses at most one segment.
				this.track_offset += this.cur_speed >> 8;
				if (this.track_offset >= 64)  // goes next segment
				{
					this.distance++;
					this.track_segment++;
					if (this.track_segment >= Game.track_data[this.track_section + 2])
					{
						// Entry 10 holds the next section's number, times 11 to make its index.
						this.track_section = Game.track_data[this.track_section + 10] * 11;
						this.track_segment = 0;
					}
					this.track_offset -= 64;
				}
				if(this.type!=0&&this.damage<64)
				{
					this.aicounter--;
					if(this.aicounter<=0)
					{
						// seed wraps at 16, the length of randCarAi.
						this.aicounter = randCarAi[seed++];
						seed=seed&15;						
						try
						{
							// Lane count indexes randCarPos; a count outside the table throws, and
							// the exception leaves target_x as it was. A narrow road's row holds
							// only the centre, so the seed wraps at the row's length.
							this.target_x = randCarPos[nlanes][pseed++ % randCarPos[nlanes].length];
							System.out.println(" Choose lane: "+nlanes+"("+this.target_x+")");

							pseed=pseed&15;
							
						}
						catch(Exception e){}
					}
					
					
				}
				
				// slow down or speed up
				if(this.cur_speed>16383)
					this.cur_speed = 16383;
				// Slowing takes 256 per call but speeding up only 10, so braking is far quicker
				// than accelerating.
				if(this.cur_speed > this.speed)
				{
					this.cur_speed-= 256;
					if(this.cur_speed< this.speed)this.cur_speed = this.speed;
				}
				else if(this.cur_speed < this.speed)
				{
					this.cur_speed+= 10;
				}
	}
				
	/**
	 * Returns the caller's speed after the hit. At 5000 against a car at 3000 the push is 3024,
	 * this car goes to 6024 and the caller keeps 1976; at 64 damage or more, the caller's speed
	 * comes back unchanged.
	 */
	public final int bump(int carspeed)
	{
		if(this.damage>=64)return carspeed;
		int push;
		push = carspeed - this.cur_speed;
		if(push<0)
			push=0-push;
		push+=1024;
		if(push>4096)
			push=4096;
		int nlanes = Game.track_data[this.track_section + 3];
		this.target_x = randCarPos[nlanes][pseed++ % randCarPos[nlanes].length];
		pseed=pseed&15;
		this.cur_speed+=push;
		if(this.cur_speed>16383)
			this.cur_speed = 16383;
		this.damage+=5-this.endurance;
		int left = carspeed - push;
		if(left<0)left=0;
		System.out.println("Bump: "+carspeed+", "+left+","+this.cur_speed);
		return left;
	}
	/**
	 * Places the car distance segments past the given point, counting distance from 0 up to that
	 * value, then moves it at once to a lane other than the one it is in.
	 */
	public final void reposition(int track_section, int track_segment, int track_offset, int distance)
	{
		this.track_offset=track_offset;
		this.track_segment=track_segment;
		this.track_section=track_section;
		this.distance=0;
		while(this.distance<distance)
		{
			this.track_segment++;
			this.distance++;
			if (this.track_segment >= Game.track_data[this.track_section + 2])
			{
				this.track_section = Game.track_data[this.track_section + 10] * 11;
				this.track_segment = 0;
			}
		}
		int nlanes = Game.track_data[this.track_section + 3];
		// Keeps drawing until the lane differs from the current one, so the row must hold at least
		// two values.
		while(this.target_x==(this.horz_offset>>8))
		{
		this.target_x = randCarPos[nlanes][pseed++];
		pseed=pseed&15;
		}
		
		this.horz_offset=this.target_x<<8;
	}
	
	public int pseed = 0;
	public int seed = 0;
	/**
	 * Rows are indexed by lane count: 3 lanes at -50, 0 and 50, 4 lanes at plus or minus 25 and
	 * 75.
	 */
	public static final int[][] randCarPos = 
	{
			{
				0
			},
			{
				0
			},
			{
				0
			},			
			{
				-50, 0, 50,0, 50, -50, 50, -50, 0, 50, 0, 50, -50, 0, 50, -50
			},
			{
				-25,-75,25,-25,75,25,-75,75,-75,-25,25,-25,-25,25,75,-25
			},
	};
	/**
	 * Number of move calls before an AI car picks its next lane.
	 */
	public static final int[] randCarAi =
	{
		40,60,40,50,40,60,40,40,60,50,50,40,50,60,60,40
	};
	
	
	
}
