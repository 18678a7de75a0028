/*
 * Tracks one game-field piece's grid cell and its pixel position, and animates falling, moving and
 * dying. setGameField sets a grid origin and cell size shared by every element, so it must run
 * before setElement turns 1-based cells into pixels. fall, move and die only set state;
 * update(elapsedTime) then advances it each frame using 16.16 fixed-point positions and
 * velocities. The static soundPlayed, poseidonXY and artefactXY arrays are shared across all
 * elements.
 */
package c2ma.android.zodiacquest.wqvga;

public class GameFieldElement {
    public static void setGameField(int left, int top, int cellWidth, int cellHeight) {
		m_GameFieldOffsetX 	= left;
		m_GameFieldOffsetY 	= top;
		m_GameFieldCellW 	= cellWidth;
		m_GameFieldCellH 	= cellHeight;
	}

	void die(){
		m_die = true;
	}

	public void fall(int fieldYoffset){
		this.fall(fieldYoffset,true);
	}

	public void fall(int fieldYoffset, boolean bouncing){
		m_falling = true;
		m_groundY = (m_fieldY + fieldYoffset);
					
		// Cells are 1-based: with offset 10, cell height 20 and ground row 3, the ground pixel is
		// 10 + 2*20 = 50.
		m_ScreenGroundY = m_GameFieldOffsetY + (m_groundY - 1)*m_GameFieldCellH;
		
		m_ScreenYCalc = m_ScreenY<<16;
		m_ScreenXCalc = m_ScreenX<<16;
		// Gravity scales with the fall distance, so longer drops accelerate harder: 2 rows of 20
		// px give 40*65536/500 = 5242.
		m_GravityVy = (m_GameFieldCellH*fieldYoffset)*65536/500;
		m_Vy = 0;
		if(bouncing)
			m_bounceFrame = 2;
		// Re-arms this column's landing sound for the new fall.
		soundPlayed[m_fieldX] = false;
	}
	
	public void move(byte fieldXoffset, byte fieldYoffset){
		m_ScreenYCalc = m_ScreenY<<16;
		m_ScreenXCalc = m_ScreenX<<16;
		m_move = true;
		m_groundX = fieldXoffset;
		int fallingDistancex = m_groundX - m_fieldX;
		
		m_groundY = fieldYoffset;
		int fallingDistancey = m_groundY - m_fieldY;
		
		// A negative distance gives negative gravity, which moves the element up or left.
		m_GravityVy = (fallingDistancey*m_GameFieldCellH)*65536/500;
		m_GravityVx = (fallingDistancex*m_GameFieldCellW)*65536/500;
					
		m_ScreenGroundY = m_GameFieldOffsetY + (m_groundY - 1)*m_GameFieldCellH;
		m_ScreenGroundX = m_GameFieldOffsetX +  (m_groundX - 1)*m_GameFieldCellW;;
	}


	boolean isNotActive(){
		// A type below 0 is never reported as inactive.
		return (m_type>-1 && (m_falling || m_die));
	}
	
	public GameFieldElement(){		
	}

	public void setElement(byte type, int xPos, int yPos, byte state){
		m_type = type;
		m_state = state;
		m_fieldX = xPos;
		m_fieldY = yPos;
		
		m_groundY = m_fieldY;
		m_groundX = m_fieldX;

		m_artefactPart = 0;
		m_ScreenX = m_GameFieldOffsetX + (m_fieldX - 1)*m_GameFieldCellW;
		m_ScreenY = m_GameFieldOffsetY + (m_fieldY - 1)*m_GameFieldCellH;
		
		m_ScreenYCalc = m_ScreenY<<16;
		m_ScreenXCalc = m_ScreenX<<16;
		m_ScreenGroundY = m_ScreenY;
		m_ScreenGroundX = m_ScreenX;
		m_Vy = 0;
		m_Vx = 0;


	}
	
	public boolean update(long elapsedTime){
		m_animation = (m_falling || m_die || m_falldown || m_move);

		if(m_falling && m_ScreenY<m_ScreenGroundY){
			if(m_fallingDelay > 0) {
				// Counts the start delay down to 0 before any movement begins.
				m_fallingDelay = (m_fallingDelay - elapsedTime) > 0 ? (short)(m_fallingDelay - elapsedTime) : 0;
			} else {
				// EVAL FALLING
				
				// if NOT shown HINT
				// and some elapsed time
				if(elapsedTime!=0 && !SimpleCanvas.showHint){
					// Sound 6 plays at most once per column per fall, and not while it is already
					// playing.
					if(!Boxal.isPlaying(6) && !soundPlayed[m_fieldX])
						SimpleCanvas.playSfx(6);
					soundPlayed[m_fieldX] = true;
					m_ScreenYCalc += m_Vy;
					// The position uses the old velocity, and the new velocity applies on the next
					// call.
					m_Vy = (int)(m_Vy + (m_GravityVy*elapsedTime));
					m_ScreenY = (m_ScreenYCalc)>>16;

					// Clamps so the element never passes its ground.
					m_ScreenY = m_ScreenY > m_ScreenGroundY ? m_ScreenGroundY : m_ScreenY;

					// ground reached
					if(m_ScreenY == m_ScreenGroundY){
						// Bouncing
						if(m_bounceFrame-- > 0){
							// With m_bounceFrame 2, the first landing lifts the element 1 px and
							// gives velocity -8*g. The second landing lifts it with 0 velocity.
							// The third ends the bouncing.
							m_ScreenY = m_ScreenGroundY - 1;
							m_ScreenYCalc = m_ScreenY<<16;
							m_Vy = -(m_GravityVy*m_bounceFrame)*8;
						} else
							m_bounceFrame = 0;
					}
				} else {
					// When the hint is shown or no time has passed, bouncing is cancelled and the
					// velocity is kept downward.
					m_bounceFrame = 0;
					m_Vy = Math.abs(m_Vy);
				}
			}
		} else {
			if(m_falling){
				// Landing commits the new grid row.
				m_ScreenY = m_ScreenGroundY;
				m_falldown = true;
				m_fieldY = m_groundY;
				m_Vy = 0;
				m_bounceFrame = 0;
			}
			m_falling = false;
		}

		// MOVE
		if(m_move) {
			// END OF MOVE
			if(m_ScreenY == m_ScreenGroundY && m_ScreenX == m_ScreenGroundX){
				// The move ends only on an exact pixel match, which the clamps below guarantee.
				m_Vy = 0;
				m_Vx = 0;
				m_fieldY = m_groundY;
				m_fieldX = m_groundX;

				m_move = false;
			} else {
				m_ScreenYCalc += m_Vy;
				m_ScreenXCalc += m_Vx;

				m_Vy = (int)(m_Vy + (m_GravityVy*elapsedTime));
				m_Vx = (int)(m_Vx + (m_GravityVx*elapsedTime));

				m_ScreenY = (m_ScreenYCalc)>>16;
					m_ScreenX = (m_ScreenXCalc)>>16;

					// The clamp direction follows the gravity sign. With zero gravity that axis is
					// not clamped.
					if (m_GravityVx<0) {
					m_ScreenX = m_ScreenX < m_ScreenGroundX ? m_ScreenGroundX : m_ScreenX;
				} else if (m_GravityVx>0){
					m_ScreenX = m_ScreenX > m_ScreenGroundX ? m_ScreenGroundX : m_ScreenX;
				}

					if (m_GravityVy<0) {
					m_ScreenY = m_ScreenY < m_ScreenGroundY ? m_ScreenGroundY : m_ScreenY;
				} else if (m_GravityVy>0){
					m_ScreenY = m_ScreenY > m_ScreenGroundY ? m_ScreenGroundY : m_ScreenY;
				}
			}
		}

		if(m_die){
				// START DYING
			soundPlayed[m_fieldX] = false;
				// A positive state means the element survives. 45 becomes 0 with type 1. Other
				// states lose 15: 60 becomes 45 with type 1, 30 becomes 15 with type 0.
				if(m_state>0){
					if(m_state>=45)
						m_survive_type=1;
					else
						m_survive_type=0;
					if(m_state == 45)
						m_state = 0;
					else 
						m_state-=15;
				m_die = false;
				m_survive = true;
			} else { 
					m_survive = false;
				if(!die_init) {

					// Types 3 to 7 sink 5 rows via move. The others fly toward a target point.
					if(!(m_type>2 && m_type<= 7))
					{
						die_frame = 0;
						
						m_ScreenXCalc = m_ScreenX<<16;
						m_ScreenYCalc = m_ScreenY<<16;

						if(m_type == 0x02) {
							// The per-frame step is one tenth of the offset, and it is subtracted
							// each frame, so after POSEIDON_FRAMES frames the element reaches the
							// target.
							m_Vx = (m_ScreenXCalc - (artefactXY[0]<<16)) / POSEIDON_FRAMES;
							m_Vy = (m_ScreenYCalc - (artefactXY[1]<<16)) / POSEIDON_FRAMES;
							gotoArtefact = true;
							
						} else {
							m_Vx = (m_ScreenXCalc - (poseidonXY[0]<<16)) / POSEIDON_FRAMES;
							m_Vy = (m_ScreenYCalc - (poseidonXY[1]<<16)) / POSEIDON_FRAMES;
						}
					} else{
						byte y_plus = 5;
						
						move((byte)m_fieldX, (byte)(m_fieldY+y_plus));
					}
					die_init = true;					
				} else {
					// Sinking types die once their move has ended.
					if((m_type>2 && m_type<= 7))
					{
						if(!m_move) {
							m_die = false;
							m_dead = true;
							die_init = false;
						}
					} else
					if(gotoArtefact && die_frame <POSEIDON_FRAMES) {
						die_frame++;
						m_ScreenXCalc-=m_Vx;
						m_ScreenYCalc-=m_Vy;
						m_ScreenX = m_ScreenXCalc>>16;
						m_ScreenY = m_ScreenYCalc>>16;
					} else if(gotoPoseidon && die_frame <POSEIDON_FRAMES) {
						die_frame++;
						m_ScreenXCalc-=m_Vx;
						m_ScreenYCalc-=m_Vy;
						
						m_ScreenX = m_ScreenXCalc>>16;
						m_ScreenY = m_ScreenYCalc>>16;
					} else {
						// Four more frames play after any flight before the element is marked
						// dead.
						if (die_frame < 4)
							die_frame++;
						else {
							m_die = false;
							m_dead = true;
							die_init = false;
						}
					}
				}
			}
		}
		
		return m_animation;
	}
	
	static int m_GameFieldOffsetX;
	static int m_GameFieldOffsetY;
	static int m_GameFieldCellW;
	static int m_GameFieldCellH;
	int m_ScreenX;
	int m_ScreenY;
	/**
	 * Positions in 16.16 fixed point; >>16 gives pixels.
	 */
	int m_ScreenXCalc;
	int m_ScreenYCalc;
	int m_ScreenGroundX;
	int m_ScreenGroundY;
	int m_fieldX;
	int m_fieldY;
	
	int m_groundX;
	int m_groundY;

	byte m_artefactPart;
	
	boolean m_animation = false;
	boolean m_falling = false;
	/**
	 * Remaining start delay, in the same units as elapsedTime.
	 */
	short m_fallingDelay = 0;
	boolean m_falldown = false;
	boolean m_die = false;
	boolean m_survive = false;
	byte 	m_survive_type = -1;
	
	boolean m_dead = false;
	boolean m_move = false;
	boolean die_init = false;
	byte die_frame = 0;
	byte m_type;
	byte m_state;

	int m_GravityVy;
	int m_GravityVx;
	int m_Vy;
	int m_Vx;

	/**
	 * Remaining bounces; fall sets it to 2 when bouncing.
	 */
	int m_bounceFrame;

	boolean gotoArtefact;
	boolean gotoPoseidon;
	final static int POSEIDON_FRAMES = 10;
	/**
	 * Shared flight targets in pixels, as [x, y].
	 */
	static int poseidonXY[] = new int[2];
	static int artefactXY[] = new int[2];
	/**
	 * One landing-sound flag per column, indexed by m_fieldX.
	 */
	static boolean[] soundPlayed = new boolean[20];

}
