/*
 * Models one piece on the game field and animates it frame by frame. setGameField sets a shared
 * 1-based mapping from cells to screen pixels, and setElement places a piece. fall, move and die
 * start animations, and update advances them. Positions are kept both as pixels and as 16.16
 * fixed-point values, so sub-pixel velocities can build up. update handles falling, then moving,
 * then dying, and commits the new field cell when a piece arrives. The static layout, flight
 * targets and per-column sound flags are shared by every element.
 */
package c2ma.android.zodiacquest.qvga;

public class GameFieldElement {
    /**
     * Number of update calls a dying piece takes to fly to its target; the step for each call is
     * the starting distance divided by this value.
     */
    static final int POSEIDON_FRAMES = 10;
    
    boolean m_animation;
    
    boolean m_falling;
    boolean m_falldown;
    
    boolean m_move;
    
    /**
     * Acceleration per millisecond in 16.16 fixed point; each update adds it times deltaMS to m_Vx
     * or m_Vy.
     */
    int m_GravityVx;
    int m_GravityVy;
    
    int m_Vx;
    int m_Vy;
    int m_groundX;
    int m_groundY;
    
    int m_ScreenGroundX;
    int m_ScreenGroundY;
    
    // for moving elements x
    int m_ScreenX;
    // for moving elements y
    int m_ScreenY;
    
    /**
     * Fixed-point 16.16 copies of m_ScreenX/m_ScreenY. fall, move and setElement reload them from
     * the pixel values before motion starts.
     */
    int m_ScreenXCalc;
    int m_ScreenYCalc;
    /**
     * Bounces left at landing. A fall with spid true sets 2, which gives one upward bounce and
     * then a second landing with zero speed.
     */
    int m_bounceFrame;
    
    byte m_type;
    byte m_state;
    byte m_artefactPart;
    
    // field column
    int m_fieldX;
    // field row
    int m_fieldY;
    
    // element will die animation
    boolean m_die;
    boolean m_survive;
    boolean m_dead;
    
    /**
     * Set on survival: 1 when the state was at least 45, otherwise 0. It is -1 until then.
     */
    byte m_survive_type;
    boolean die_init;
    
    byte die_frame;
    
    static int[] poseidonXY = new int[2];
    static int[] artefactXY = new int[2];
    
    boolean gotoArtefact;
    boolean gotoPoseidon;
    
    
    
    static int m_GameFieldOffsetX;
    static int m_GameFieldOffsetY;
    static int m_GameFieldCellH;
    static int m_GameFieldCellW;
    
    /**
     * One flag per column, so the falling sound is started at most once per column until fall or
     * die clears the flag. Columns index this array directly, so m_fieldX must be below 20.
     */
    static boolean[] soundPlayed = new boolean[20];

    public GameFieldElement() {
       super();
       
       m_animation = false;
       
       m_falling = false;
       m_fallingDelay = 0;
       
       m_falldown = false;
       
       m_die = false;
       m_survive = false;
       m_survive_type = -1;       
       m_dead = false;
       
       m_move = false;
       
       die_init = false;
       die_frame = 0;
    }
    
    /**
     * A cell's screen position is offset + (index - 1) * cell size, so indices are 1-based. With
     * offsetX 10 and CellW 20, column 3 starts at x 50.
     */
    public static void setGameField(int offsetX, int offsetY, int CellW, int  CellH) {
       m_GameFieldOffsetX = offsetX;
       m_GameFieldOffsetY = offsetY;
       m_GameFieldCellW = CellW;
       m_GameFieldCellH = CellH;
    }
    
    void die() {
       m_die = true;
    }
    
    
    public void fall(int cnt) {
       fall( cnt,  true);       
    }
    
    short m_fallingDelay;
    
    public void fall(int cnt,boolean spid) {
       m_falling = true;
       m_groundY = m_fieldY + cnt;
       
       // Pixel y of the target row, where update stops the fall.
       m_ScreenGroundY = m_GameFieldOffsetY + (m_groundY - 1) * m_GameFieldCellH ;
                 
       m_ScreenYCalc = m_ScreenY << 16;
       m_ScreenXCalc = m_ScreenX << 16;
       
       // Gravity is proportional to the drop, so pieces falling different numbers of rows take a
       // similar time. With cellH 20 and cnt 2: 2621440 / 500 = 5242.
       m_GravityVy = m_GameFieldCellH * cnt * 65536 / 500;
       m_Vy = 0; // S = V0 * T + G * T * T / 2

       if (spid) {
        //need wave to animate for element that fall from sky
        m_bounceFrame = 2;
       }
       soundPlayed[m_fieldX] = false;
    }
    
    /**
     * True only for an element with a non-negative type that is falling or dying.
     */
    boolean isNotActive(){
       return ((m_type > -1) && (m_falling || m_die));
    }
    
    /**
     * Each axis accelerates toward cell (x, y) separately, with gravity proportional to that
     * axis's cell delta. Velocities are not reset here.
     */
    public void move(final byte x, final byte y) {
       
       m_ScreenYCalc =  m_ScreenY << 16;
       m_ScreenXCalc =  m_ScreenX << 16;
       
       m_move = true;
       m_groundX = x;
       int deltaX = m_groundX - m_fieldX;
       m_groundY = y;
       m_GravityVy = m_GameFieldCellH * (m_groundY - m_fieldY) * 65536 / 500; 
       m_GravityVx = m_GameFieldCellW * deltaX * 65536 / 500; 
       m_ScreenGroundY = m_GameFieldOffsetY + (m_groundY-1) * m_GameFieldCellH;
       m_ScreenGroundX = m_GameFieldOffsetX + (m_groundX - 1) * m_GameFieldCellW;
    }
    
    public void setElement(final byte type, final int col, final int row, final byte state) {
       m_type = type;
       m_state = state;
       m_fieldX = col;
       m_fieldY = row;
       m_groundY = m_fieldY;
       m_groundX = m_fieldX;
       m_artefactPart = 0;
       m_ScreenX = m_GameFieldOffsetX + (m_fieldX - 1) * m_GameFieldCellW;
       m_ScreenY = m_GameFieldOffsetY + (m_fieldY - 1) * m_GameFieldCellH;

       m_ScreenYCalc = m_ScreenY << 16;
       m_ScreenXCalc = m_ScreenX << 16;
             
       m_ScreenGroundY = m_ScreenY;
       m_ScreenGroundX = m_ScreenX;
       m_Vy = 0;
       m_Vx = 0;
                     
    }
    
    public boolean update(long deltaMS) {
       // Taken from the flags before this call changes them, so the call in which an animation
       // ends still returns true. m_falldown is set on landing and is not cleared in this class.
       m_animation = m_falling || m_die || m_falldown || m_move;
       
       if (m_falling && m_ScreenY < m_ScreenGroundY) {
          if (m_fallingDelay > 0) {
             // The delay counts down by deltaMS and is clamped at 0; movement starts only once it
             // reaches 0.
             m_fallingDelay = ((m_fallingDelay - deltaMS) > 0) ? (short) (m_fallingDelay - deltaMS) : 0;
          } else {
             // A zero time step or a shown hint freezes the piece: the bounce is cancelled and any
             // upward speed is turned downward.
             if ((deltaMS != 0) && !SimpleCanvas.showHint){
                if (!Boxal.isPlaying(6)
                    && !soundPlayed[m_fieldX] ) {
                   SimpleCanvas.playSfx(6);
                }
                soundPlayed[m_fieldX] = true;
                m_ScreenYCalc += m_Vy;
                m_Vy += (m_GravityVy * deltaMS);
                m_ScreenY = m_ScreenYCalc >> 16;
                m_ScreenY = (m_ScreenY > m_ScreenGroundY)?m_ScreenGroundY:m_ScreenY;
                // Bounce trace with m_bounceFrame at 2. First landing: the counter becomes 1, the
                // piece moves 1 px up and Vy = -8G. Second landing: the counter becomes 0 and Vy
                // is 0. Third landing: the counter is reset to 0 and the fall ends.
                if (m_ScreenY == m_ScreenGroundY) {
                   if (m_bounceFrame-- > 0) {                    
                      m_ScreenY = m_ScreenGroundY - 1;
                      m_ScreenYCalc =  m_ScreenY  << 16;                                  
                      m_Vy = (-m_GravityVy) * m_bounceFrame * 8;                                            
                   } else {
                      m_bounceFrame = 0;
                   }
                }
             } else {
                //No animation - just fall down
                m_bounceFrame = 0;
                m_Vy = Math.abs(m_Vy);
             }
          }
       }else {
          // The piece has reached or passed the ground: snap to it and commit the new row.
          if (m_falling) { 
             m_ScreenY = m_ScreenGroundY;
             m_falldown = true;
             m_fieldY = m_groundY;
             m_Vy = 0;
             m_bounceFrame = 0;
          }
          
          m_falling = false;
       }
       
       if (m_move) {         
          // The move ends only when both axes sit exactly on target; the clamps below make that
          // reachable.
          if ((m_ScreenY == m_ScreenGroundY)&&(m_ScreenX == m_ScreenGroundX)) {
             m_Vy = 0;
             m_Vx = 0;
             m_fieldY = m_groundY;
             m_fieldX = m_groundX;

             m_move = false;
          } else {
             
             m_ScreenYCalc += m_Vy;
             m_ScreenXCalc += m_Vx;
             m_Vy += (m_GravityVy * deltaMS);
             m_Vx += (m_GravityVx * deltaMS);
             
                           
             m_ScreenY = m_ScreenYCalc >> 16; 
             m_ScreenX = m_ScreenXCalc >> 16; 
             // Clamp on the side the acceleration points to. An axis with zero acceleration is not
             // clamped.
             if (m_GravityVx < 0) {
                m_ScreenX = (m_ScreenX < m_ScreenGroundX) ? m_ScreenGroundX:m_ScreenX; 
             } else if( m_GravityVx > 0) {
                m_ScreenX = (m_ScreenX > m_ScreenGroundX) ? m_ScreenGroundX:m_ScreenX;              
             }
             
             if (m_GravityVy < 0) {
                m_ScreenY = (m_ScreenY < m_ScreenGroundY) ? m_ScreenGroundY:m_ScreenY; 
             } else if( m_GravityVy > 0) {
                m_ScreenY = (m_ScreenY > m_ScreenGroundY)?m_ScreenGroundY:m_ScreenY;              
             }             
          }           
       }
       
       if (m_die) {
          soundPlayed[m_fieldX] = false;
          // A positive state absorbs the hit. A state of 60 gives survive type 1 and state 45; 45
          // gives type 1 and state 0; 30 gives type 0 and state 15.
          if (m_state > 0) {
             if (m_state >= 45) {
                m_survive_type  = 1;
             } else {
                m_survive_type  = 0;
             }
             m_state = (byte)((m_state == 45)?0:(m_state - 15));
             m_die = false;              
             m_survive = true;
          } else {
             m_survive  = false;
             
             // types 3..7 drop down out of the field, the rest fly to the artefact or Poseidon
             if (!die_init) {
                
                               
                // Types 3 to 7 drop five rows below their cell. The move section runs first in
                // update, so this move starts on the next call.
                if (((m_type > 2)
                    && (m_type <= 7))) {
                   move((byte)m_fieldX,(byte)(m_fieldY + 5));
                } else {
                   die_frame = 0;
                   
                   // The step is (start - target) / POSEIDON_FRAMES in fixed point and is
                   // subtracted on each call, so the piece reaches the target after 10 calls, up
                   // to rounding. Going from x 100 to x 40 gives a 6 px step.
                   m_ScreenXCalc = m_ScreenX << 16;
                   m_ScreenYCalc = m_ScreenY << 16;

                   // type 2 goes to the artefact, others go to Poseidon
                   if (m_type == 2) {
                      // calculate delta X and Delta Y
                      m_Vx =  (m_ScreenXCalc - (artefactXY[0] << 16)) / POSEIDON_FRAMES;
                      m_Vy =  (m_ScreenYCalc - (artefactXY[1] << 16)) / POSEIDON_FRAMES;
                      // Only gotoArtefact is assigned here. Any other piece steps toward Poseidon
                      // only while gotoPoseidon is true; otherwise it goes to the countdown below.
                      gotoArtefact = true;
                   }else {
                      // calculate delta X and Delta Y
                      m_Vx =  (m_ScreenXCalc - (poseidonXY[0] << 16)) / POSEIDON_FRAMES;
                      m_Vy =  (m_ScreenYCalc - (poseidonXY[1] << 16)) / POSEIDON_FRAMES;                      
                   }
                }
                die_init = true;
             } else {
                if (((m_type > 2)
                     && (m_type <= 7))) {
                   // The piece is dead once the downward move started at init has finished.
                   if (!m_move) {
                      m_die = false;              
                      m_dead = true;
                      die_init = false;
                   }
                } else if(gotoArtefact && die_frame < POSEIDON_FRAMES) {
                   die_frame++;                      
                    m_ScreenXCalc -= m_Vx;
                    m_ScreenYCalc -= m_Vy;
                    m_ScreenX =  m_ScreenXCalc >> 16;
                    m_ScreenY =  m_ScreenYCalc >> 16; 
                }else if (gotoPoseidon && die_frame < POSEIDON_FRAMES) {
                   die_frame++;                      
                    m_ScreenXCalc -= m_Vx;
                    m_ScreenYCalc -= m_Vy;
                    m_ScreenX =  m_ScreenXCalc >> 16;
                    m_ScreenY =  m_ScreenYCalc >> 16;                   
                } else {
                   // A piece that did not fly reaches frame 4 after four calls and is dead on the
                   // fifth. A piece that flew is already at frame 10, so it is dead on the next
                   // call.
                   if (die_frame < 4) {
                      die_frame++;
                   }else {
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

}
