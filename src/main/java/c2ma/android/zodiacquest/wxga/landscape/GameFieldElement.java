/*
 * Models one occupant of a grid board and animates it on screen as it falls, slides to another
 * cell or is removed. Cells are 1-based and map to pixels through static offsets and cell sizes
 * that all elements share, so setGameField must run before setElement, fall or move. fall, move
 * and die only set flags, targets and accelerations. The caller's per-frame update(delta) then
 * advances positions in 16.16 fixed point and commits the new cell once the target pixel is
 * reached. Removal either waits a few updates in place, drops five rows, or flies toward a shared
 * artefact or Poseidon screen point.
 */
package c2ma.android.zodiacquest.wxga.landscape;

public class GameFieldElement {

    static final int POSEIDON_FRAMES = 10;
    /**
     * These hold the pixel origin of cell (1,1) and the cell size, shared by all elements: screen
     * position = offset + (cell - 1) * size.
     */
    static int m_GameFieldOffsetX;

    static int m_GameFieldOffsetY;

    static int m_GameFieldCellW;

    static int m_GameFieldCellH;

    byte m_type;
    byte m_artefactPart;
    byte m_state;

    int m_fieldX;
    int m_fieldY;

    int m_groundX;
    int m_groundY;

    /**
     * Whole-pixel drawing position. m_ScreenXCalc and m_ScreenYCalc hold the same position in
     * 16.16 fixed point, so sub-pixel speeds accumulate.
     */
    int m_ScreenX;
    int m_ScreenY;

    // calc vars
    int m_ScreenXCalc;

    int m_ScreenYCalc;
	int m_ScreenGroundX;

    int m_ScreenGroundY;

    /**
     * Speeds in 16.16 pixels per update. Each update adds the matching m_Gravity value times
     * delta, so the motion accelerates.
     */
    int m_Vx;

    int m_Vy;

    int m_GravityVx;

    int m_GravityVy;

    boolean m_animation = false;

    boolean m_falling = false;

    /**
     * Milliseconds to wait before a fall starts moving; update counts this down.
     */
    short m_fallingDelay = 0;

    boolean m_falldown = false;

    boolean m_die = false;

    boolean m_survive = false;

    // 0 - weak
    // 1 - strong
    byte m_survive_type = -1;

    boolean m_dead = false;

    boolean m_move = false;

    /**
     * Landing bounces still to play; fall with bounce set makes it 2.
     */
    int m_bounceFrame;
    
    
    public static void setGameField(int x, int y, int w, int h) {
        m_GameFieldOffsetX = x;
        m_GameFieldOffsetY = y;
        m_GameFieldCellW = w;
        m_GameFieldCellH = h;
    }

    void die() {
        m_die = true;
    }

    public void fall(int destY) {
        fall(destY, true);
    }

    /**
     * destY is a row count relative to the current row, and the acceleration scales with it: destY
     * 2 with 50-pixel cells gives 2*50*65536/500 = 13107 in 16.16 units. With bounce false,
     * m_bounceFrame keeps its old value.
     */
    public void fall(int destY, boolean bounce) {
        m_falling = true;
        m_groundY = m_fieldY + destY;
        m_ScreenGroundY = m_GameFieldOffsetY + (m_groundY - 1) * m_GameFieldCellH;
        m_ScreenYCalc = (m_ScreenY << 16);
        m_ScreenXCalc = (m_ScreenX << 16);
        m_GravityVy = (destY * m_GameFieldCellH * 65536) / 500;
        m_Vy = 0;
        if(bounce)
        	m_bounceFrame=2;
        // This re-arms the landing sound for this column; the 20-entry array needs m_fieldX below
        // 20.
        soundPlayed[m_fieldX] = false;
    }

    boolean isNotActive() {
        return (m_type > -1) && (m_falling || m_die);
    }

    /**
     * Unlike fall, destX and destY are absolute cells. Each acceleration takes the sign of its
     * distance, which update uses to clamp the position at the target; a zero distance leaves that
     * axis still.
     */
    public void move(byte destX, byte destY) {
        m_ScreenYCalc = (m_ScreenY << 16);
        m_ScreenXCalc = (m_ScreenX << 16);
        m_move = true;
        m_groundX = destX;
        int diffX = destX - m_fieldX;
        m_groundY = destY;
        m_GravityVy = ((m_groundY - m_fieldY) * m_GameFieldCellH * 65536) / 500;
        m_GravityVx = (diffX * m_GameFieldCellW * 65536) / 500;
        m_ScreenGroundY = m_GameFieldOffsetY + (m_groundY - 1) * m_GameFieldCellH;
        m_ScreenGroundX = m_GameFieldOffsetX + (m_groundX - 1) * m_GameFieldCellW;
    }

    /**
     * One flag per column, so the falling sound starts once per column per fall even when several
     * elements there fall together.
     */
    static boolean[] soundPlayed = new boolean[20];

    /**
     * Places the element at a cell with no speed; the motion and death flags are left as they
     * were.
     */
    public void setElement(byte type, int x, int y, byte state) {
        m_type = type;
        m_state = state;
        m_fieldX = x;
        m_fieldY = y;
        m_groundY = m_fieldY;
        m_groundX = m_fieldX;
        m_artefactPart = 0;
        m_ScreenX = m_GameFieldOffsetX + (m_fieldX - 1) * m_GameFieldCellW;
        m_ScreenY = m_GameFieldOffsetY + (m_fieldY - 1) * m_GameFieldCellH;
        m_ScreenYCalc = (m_ScreenY << 16);
        m_ScreenXCalc = (m_ScreenX << 16);
        m_ScreenGroundY = m_ScreenY;
        m_ScreenGroundX = m_ScreenX;
        m_Vy = 0;
        m_Vx = 0;
    }

    /**
     * Screen points, x at index 0 and y at index 1, that removed elements fly toward during die
     * handling in update.
     */
    static int[] poseidonXY = new int[2];

    static int[] artefactXY = new int[2];

    boolean gotoArtefact;

    boolean gotoPoseidon;

    boolean die_init = false;

    byte die_frame = 0;

    public boolean update(long delta) {
        // This is captured before this update moves anything, so the update that finishes a motion
        // still returns true.
        m_animation = m_falling | m_die | m_falldown | m_move;

        if (m_falling) {
            if (m_ScreenY < m_ScreenGroundY) {
                // The fall first waits out m_fallingDelay, clamping at 0 instead of going
                // negative.
                if(m_fallingDelay>0) {
                	m_fallingDelay = (short) ((m_fallingDelay - delta)>0?(m_fallingDelay - delta):0);
                } else if(delta != 0 && SimpleCanvas.showHint == false) {
                	if(!Boxal.isPlaying(6) && !soundPlayed[m_fieldX])
                		SimpleCanvas.playSfx(6);
                	soundPlayed[m_fieldX] = true;
                    m_ScreenYCalc += m_Vy;
                    m_Vy += (m_GravityVy * delta);
                    m_ScreenY = (int) (m_ScreenYCalc >> 16);
                    // Clamping at the ground keeps a large step from passing it.
                    m_ScreenY = m_ScreenY > m_ScreenGroundY ? m_ScreenGroundY
                            : m_ScreenY;
                    if(m_ScreenY==m_ScreenGroundY){
                    	// Post-decrement: starting from 2, the first landing kicks up at 8 times
                    	// the acceleration, the second restarts one pixel up with zero speed, and
                    	// the third ends bouncing.
                    	if( (m_bounceFrame--)>0 ){
                    		m_ScreenY=m_ScreenGroundY-1;
                    		m_ScreenYCalc = (m_ScreenY << 16);
                        	m_Vy=-m_GravityVy*m_bounceFrame*8;
                        	
                    	}else
                    		m_bounceFrame=0;
                    }
                } else {
                	m_bounceFrame = 0;
                	m_Vy = Math.abs(m_Vy); 
                }
            } else {
                // At the ground row the fall stops, the new field row is committed and m_falldown
                // is raised.
                m_falling = false;
                m_ScreenY = m_ScreenGroundY;
                m_falldown = true;
                m_fieldY = m_groundY;
                m_Vy=0;
                m_bounceFrame=0;
            }
        }

        if (m_move) {
            // The move ends only when both axes sit exactly on target; the clamps below stop each
            // axis there instead of passing it.
            if (m_ScreenY == m_ScreenGroundY && m_ScreenX == m_ScreenGroundX) {
                m_move = false;
                m_Vy = 0;
                m_Vx = 0;
                m_fieldY = m_groundY;
                m_fieldX = m_groundX;
            } else {
                m_ScreenYCalc += m_Vy;
                m_ScreenXCalc += m_Vx;
                
                m_Vy += (m_GravityVy * delta);
                m_Vx += (m_GravityVx * delta);
                m_ScreenY = m_ScreenYCalc >> 16;
                m_ScreenX = m_ScreenXCalc >> 16;
                if (m_GravityVx < 0) {
                    m_ScreenX = m_ScreenX < m_ScreenGroundX ? m_ScreenGroundX
                            : m_ScreenX;
                } else if (m_GravityVx > 0) {
                    m_ScreenX = m_ScreenX > m_ScreenGroundX ? m_ScreenGroundX
                            : m_ScreenX;
                }

                if (m_GravityVy < 0) {
                    m_ScreenY = m_ScreenY < m_ScreenGroundY ? m_ScreenGroundY
                            : m_ScreenY;
                } else if (m_GravityVy > 0) {
                    m_ScreenY = m_ScreenY > m_ScreenGroundY ? m_ScreenGroundY
                            : m_ScreenY;
                }
            }
        }

        if (m_die) {
        	// This re-arms the column sound, then either survives with reduced state or starts
        	// removal.
        	soundPlayed[m_fieldX] = false;
            // Positive state absorbs the hit: 60 gives strong survival and 45, 45 gives strong and
            // 0, and 30 gives weak and 15.
            if (m_state > 0) {
            	if (m_state >= 45){
            		m_survive_type = 1;
            	} else {
            		m_survive_type = 0;
            	}
            	if(m_state == 45) m_state = 0;
            	else m_state-=15;
				m_die = false;
				m_survive = true;
            } else {
            	m_survive = false;
	            if (!die_init) {
	                // Types 3 to 7 drop five rows through move and are marked dead once that move
	                // ends.
	                if (m_type > 2 && m_type <= 7) {
	                    move((byte)m_fieldX,(byte)(m_fieldY+5));
	                } else {
	                    die_frame = 0;
	                    m_ScreenXCalc = (m_ScreenX << 16);
	                    m_ScreenYCalc = (m_ScreenY << 16);
	                    // The speed covers the distance to the target in POSEIDON_FRAMES updates
	                    // and is subtracted each update: starting 200 pixels left of the target
	                    // moves 20 pixels right per update.
	                    if (m_type == 2) {
	                        m_Vx = (m_ScreenXCalc - (artefactXY[0] << 16))
	                                / POSEIDON_FRAMES;
	                        m_Vy = (m_ScreenYCalc - (artefactXY[1] << 16))
	                                / POSEIDON_FRAMES;
	                        gotoArtefact = true;
	                    } else {
	                        m_Vx = (m_ScreenXCalc - (poseidonXY[0] << 16))
	                                / POSEIDON_FRAMES;
	                        m_Vy = (m_ScreenYCalc - (poseidonXY[1] << 16))
	                                / POSEIDON_FRAMES;
	                    }
	                }
	                // Later updates of the same removal take the branches below.
	                die_init = true;
	            } else if (m_type > 2 && m_type <= 7) {
	                if (m_move == false) {
	                    m_die = false;
	                    m_dead = true;
	                    die_init = false;
	                }
	            } else if (gotoArtefact && die_frame < POSEIDON_FRAMES) {
	                die_frame++;
	                m_ScreenXCalc -= m_Vx;
	                m_ScreenYCalc -= m_Vy;
	                m_ScreenX = m_ScreenXCalc >> 16;
	                m_ScreenY = m_ScreenYCalc >> 16;
	            } else if (gotoPoseidon && die_frame < POSEIDON_FRAMES) {
	                die_frame++;
	                m_ScreenXCalc -= m_Vx;
	                m_ScreenYCalc -= m_Vy;
	                m_ScreenX = m_ScreenXCalc >> 16;
	                m_ScreenY = m_ScreenYCalc >> 16;
	            } else {
	                // After a flight die_frame is already 10, so the element is marked dead at
	                // once; without a flight it waits four updates first.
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
        return m_animation;
    }

}
