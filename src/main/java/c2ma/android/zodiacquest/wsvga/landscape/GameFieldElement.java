/*
 * Models one piece on a grid game field and animates it in screen pixels. setGameField stores
 * static offsets and cell sizes that map a 1-based cell (x, y) to its top-left pixel, so it must
 * run before setElement, fall or move. fall, move and die only set up state; update, called once
 * per tick, moves falling, moving and dying pieces forward and reports whether any of these is in
 * progress. Positions are kept in 16.16 fixed point in the Calc fields and truncated into the
 * screen fields.
 */
package c2ma.android.zodiacquest.wsvga.landscape;

public class GameFieldElement
{
	static int m_GameFieldOffsetX;
	static int m_GameFieldOffsetY;
	static int m_GameFieldCellW;
	static int m_GameFieldCellH;

	static public void setGameField(int OffsetX, int OffsetY, int CellW, int CellH)
	{
		m_GameFieldOffsetX = OffsetX;
		m_GameFieldOffsetY = OffsetY;
		m_GameFieldCellW   = CellW;
		m_GameFieldCellH   = CellH;
	}



	static final int POSEIDON_FRAMES = 10;
	/**
	 * Target pixel for dying pieces whose type is outside 2..7; this file only reads it.
	 */
	static int poseidonXY[] = new int[2];
	/**
	 * Target pixel for dying pieces of type 2.
	 */
	static int artefactXY[] = new int[2];
	/**
	 * Per-column flags, indexed by m_fieldX, so the fall sound starts once per column per fall.
	 */
	static boolean soundPlayed[] = new boolean[20];


	byte      m_type;        // type of element
	byte      m_state;       // artefact or color state

	int       m_fieldX;      // X coordinate in gameField
	int       m_fieldY;      // Y coordinate in gameField
	byte      m_artefactPart;      // Artefact respect object part

	int       m_ScreenX;
	int       m_ScreenY;

	int       m_ScreenXCalc;
	int       m_ScreenYCalc;

	boolean   m_animation = false;

	boolean   m_falling = false;
	short     m_fallingDelay = 0;

	int       m_groundY;
	int       m_ScreenGroundY;
	int       m_Vy;              // direction and speed of movement

	int       m_groundX;
	int       m_ScreenGroundX;
	int       m_Vx;

	int       m_bounceFrame;

	int       m_GravityVy;
	int       m_GravityVx;

	boolean   m_falldown = false;
	boolean   m_die = false;   // wanna die

	boolean   m_survive = false;
	byte      m_survive_type = -1;
	boolean   m_dead = false;

	boolean   m_move = false;

	boolean   die_init = false;
	byte      die_frame = 0;
	boolean   gotoPoseidon;
	boolean   gotoArtefact;

	/**
	 * Die
	 */
	void die()
	{
		m_die = true;
	}

	public void fall(int over)
	{
		fall(over, true);
	}

	public void fall(int over, boolean toGrid)
	{
		m_falling = true;
		m_groundY = m_fieldY + over;
		m_ScreenGroundY = m_GameFieldOffsetY + (m_groundY -1)*m_GameFieldCellH;
		m_ScreenYCalc = m_ScreenY << 16;
		m_ScreenXCalc = m_ScreenX << 16;
		// The acceleration per tick is the fall distance over 500, in 16.16; e.g. two cells of 40
		// px give (80 << 16) / 500 = 10485.
		m_GravityVy = ((m_GameFieldCellH * over) << 16) /500;
		m_Vy = 0;
		if(toGrid)
		{
			// Allows two bounces on landing; without toGrid, the bounce count already stored is
			// kept.
			m_bounceFrame = 2;
		}
		soundPlayed[m_fieldX] = false;
	}


	boolean isNotActive()
	{
		// A piece with a negative type never counts as inactive, even while it is falling or
		// dying.
		return (m_type >-1) && (m_falling || m_die);
	}

	public void move(byte destX, byte destY)
	{
		m_ScreenYCalc = m_ScreenY << 16;
		m_ScreenXCalc = m_ScreenX << 16;
		m_move = true;
		m_groundX = destX;
		int signX = (m_groundX - m_fieldX);
		m_groundY = destY;
		// Both accelerations are the signed cell distance over 500 in 16.16, so the sign sets the
		// direction and update clamps against it.
		m_GravityVy = (((m_groundY - m_fieldY) * m_GameFieldCellH) << 16)/500;
		m_GravityVx = ((signX * m_GameFieldCellW) << 16)/500;

		m_ScreenGroundY = m_GameFieldOffsetY + (m_groundY -1)*m_GameFieldCellH;
		m_ScreenGroundX = m_GameFieldOffsetX + (m_groundX -1)*m_GameFieldCellW;   
	}

	public void setElement(byte elementType, int posX, int posY, byte elementState)
	{
		m_type  = elementType;
		m_state = elementState;

		m_fieldX = posX;
		m_fieldY = posY;

		m_groundY = m_fieldY;
		m_groundX = m_fieldX;
		m_artefactPart = 0;

		m_ScreenX = m_GameFieldOffsetX + (m_fieldX -1)*m_GameFieldCellW;
		m_ScreenY = m_GameFieldOffsetY + (m_fieldY -1)*m_GameFieldCellH;
		m_ScreenYCalc = m_ScreenY << 16;
		m_ScreenXCalc = m_ScreenX << 16;

		m_ScreenGroundY = m_ScreenY;
		m_ScreenGroundX = m_ScreenX;

		m_Vy = 0;
		m_Vx = 0;
	}




	public boolean update(long delta)
	{
		// delta is used as the frame count: velocity grows by gravity times delta on each call,
		// while position moves once per call by the current velocity.
		long framesPassed = delta;

		m_animation = (m_falling || m_die || m_falldown || m_move);
		if(m_falling && (m_ScreenY < m_ScreenGroundY))
		{
			if(m_fallingDelay > 0)
			{
				// The delay counts down by delta and clamps at 0, and the piece stays where it is
				// until then.
				m_fallingDelay = m_fallingDelay - framesPassed >0 ? (short)(m_fallingDelay-framesPassed) : 0;
			}
			else if((framesPassed != 0) && (!SimpleCanvas.showHint))
			{           
				if(!Boxal.isPlaying(6) && !soundPlayed[m_fieldX])
				{
					SimpleCanvas.playSfx(6);
				}
				soundPlayed[m_fieldX] = true;

				m_ScreenYCalc += m_Vy;
				m_Vy += m_GravityVy * framesPassed;
				m_ScreenY = m_ScreenYCalc  >> 16;

				m_ScreenY = m_ScreenY > m_ScreenGroundY ? m_ScreenGroundY : m_ScreenY;

				if(m_ScreenY == m_ScreenGroundY)
				{
					// With the two bounces from fall, the first landing throws the piece up at -8
					// times gravity, the second lifts it one pixel with zero speed, and the third
					// leaves it on the ground, so the next call takes the landed branch.
					if(m_bounceFrame-- > 0)
					{
						m_ScreenY = m_ScreenGroundY -1;
						m_ScreenYCalc = m_ScreenY << 16;
						m_Vy = -m_GravityVy * m_bounceFrame * 8;
					}
					else
					{
						m_bounceFrame = 0;
					}
				}
			}
			else
			{
				// While paused, any bounces left are dropped and the velocity is forced downward.
				m_bounceFrame = 0;
				m_Vy=Math.abs(m_Vy);
			}
		}
		else
		{
			if(m_falling)
			{
				// Landing snaps to the ground pixel and stores the target row in m_fieldY.
				m_ScreenY = m_ScreenGroundY;
				m_falldown = true;
				m_fieldY = m_groundY;
				m_Vy = 0;
				m_bounceFrame = 0;
			}
			m_falling = false;
		}

		if(m_move)
		{
			// The move ends only when both coordinates equal the target; the clamps below stop
			// overshoot on any axis whose acceleration is non-zero.
			if((m_ScreenY == m_ScreenGroundY) && (m_ScreenX == m_ScreenGroundX))
			{
				m_Vy = 0;
				m_Vx = 0;
				m_fieldY = m_groundY;
				m_fieldX = m_groundX;
				m_move = false;
			}          
			else
			{
				m_ScreenYCalc += m_Vy;
				m_ScreenXCalc += m_Vx;
				m_Vy += m_GravityVy * framesPassed;
				m_Vx += m_GravityVx * framesPassed;
				m_ScreenY = m_ScreenYCalc  >> 16;
				m_ScreenX = m_ScreenXCalc  >> 16;

				if(m_GravityVx < 0)
				{
					m_ScreenX = m_ScreenX < m_ScreenGroundX ? m_ScreenGroundX  : m_ScreenX;
				}
				else if(m_GravityVx > 0)
				{
					m_ScreenX = m_ScreenX > m_ScreenGroundX ? m_ScreenGroundX  : m_ScreenX;
				}

				if(m_GravityVy < 0)
				{
					m_ScreenY = m_ScreenY < m_ScreenGroundY ? m_ScreenGroundY  : m_ScreenY;
				}
				else if(m_GravityVy > 0)
				{
					m_ScreenY = m_ScreenY > m_ScreenGroundY ? m_ScreenGroundY  : m_ScreenY;
				}
			}
		}

		if(m_die)
		{
			soundPlayed[m_fieldX] = false;
			// A positive state absorbs the hit instead of dying; e.g. 30 becomes 15 with survive
			// type 0, 45 becomes 0 with type 1, and 60 becomes 45 with type 1.
			if(m_state > 0)
			{
				if(m_state >= 45)
				{
					m_survive_type = 1;
				}
				else
				{
					m_survive_type = 0;
				}
				if(m_state == 45)
				{
					m_state = 0;
				}
				else
				{
					m_state = (byte)(m_state - 15);
				}
				m_die = false;
				m_survive = true;
			}
			else
			{
				m_survive = false;
				if(!die_init)
				{
					// Types 3 to 7 drop five rows through move, and they die once update has
					// cleared m_move.
					if((m_type > 2) && (m_type <= 7))
					{
						move((byte)m_fieldX, (byte)(m_fieldY + 5));
					}
					else
					{   // fly towards the artefact or Poseidon in 10 steps
						die_frame = 0;
						m_ScreenXCalc = m_ScreenX << 16;
						m_ScreenYCalc = m_ScreenY << 16;

						if(m_type == 2)
						{
							// Each step is a tenth of the offset to the target, subtracted once
							// per frame, so ten frames reach it.
							m_Vx = (m_ScreenXCalc - (artefactXY[0]<<16))/10;
							m_Vy = (m_ScreenYCalc - (artefactXY[1]<<16))/10;
							gotoArtefact = true;
						}
						else
						{
							m_Vx = (m_ScreenXCalc - (poseidonXY[0]<<16))/POSEIDON_FRAMES;
							m_Vy = (m_ScreenYCalc - (poseidonXY[1]<<16))/POSEIDON_FRAMES;    
						}  
					}
					die_init = true;
				}
				else
				{
					if((m_type > 2) && (m_type <= 7))
					{
						if(!m_move)
						{   
							m_die = false;
							m_dead = true;
							die_init = false;
						}
					}
					else
					{
						if(gotoArtefact && (die_frame < 10))
						{
							die_frame++;
							m_ScreenXCalc -= m_Vx;
							m_ScreenYCalc -= m_Vy;
							m_ScreenX = m_ScreenXCalc >> 16;
							m_ScreenY = m_ScreenYCalc >> 16;                    
						}
						else if(gotoPoseidon && (die_frame < POSEIDON_FRAMES))
						{
							die_frame++;
						  
							m_ScreenXCalc -= m_Vx;
							m_ScreenYCalc -= m_Vy;
							m_ScreenX = m_ScreenXCalc >> 16;
							m_ScreenY = m_ScreenYCalc >> 16;
						}
						else
						{
							// After a flight, die_frame is already 10 and the piece dies on this
							// call; with no flight flag set, it waits four calls first.
							if(die_frame < 4)
							{
								die_frame++;
							}
							else
							{
								m_die = false;
								m_dead = true;
								die_init = false;
							}
						}
					}
				}
			}
		}

		// Returns the flag computed at the start of the call, so the tick that ends an animation
		// still returns true.
		return m_animation;
	}
}
