/*
 * Animates one game-field cell element on a grid whose geometry and fly-to targets are static and
 * shared by every element, so setGameField must run before setElement, fall or move. setElement
 * places it at a 1-based cell, fall and move set a target and an acceleration, and die marks it
 * hit; update, called once per frame with elapsed dt, advances all of these in 16.16 fixed point.
 * Falling may rebound twice before settling, a hit either lowers m_state or plays a death
 * sequence, and m_dead ends it.
 */
package c2ma.android.zodiacquest.installer;

public class GameFieldElement {

  /**
   * Cells are 1-based: column 1 sits exactly at the offset.
   */
  static int m_GameFieldCellH, m_GameFieldCellW, m_GameFieldOffsetX,
      m_GameFieldOffsetY;
  static int poseidonXY[] = new int[2], artefactXY[] = new int[2];
  /**
   * Names ending in Calc hold 16.16 fixed point (pixels << 16); velocities and accelerations use
   * the same scale.
   */
  int m_ScreenX, m_ScreenY, m_Vx, m_Vy, m_GravityVy, m_GravityVx,
      m_ScreenXCalc, m_ScreenYCalc, m_ScreenGroundX, m_ScreenGroundY,
      m_bounceFrame, m_fieldX, m_fieldY, m_groundX, m_groundY;
  byte m_type, m_state, m_artefactPart;
  boolean m_animation = false;
  boolean m_falling = false;
  short m_fallingDelay = 0;
  boolean m_falldown = false;
  boolean m_die = false;
  boolean m_survive = false;
  byte m_survive_type = -1; // -1 - no survive type, 0 - type 1, 1 - type 2
  boolean m_dead = false;
  boolean m_move = false;
  /**
   * One flag per column, indexed by m_fieldX, so columns must stay below 20; it lets a column's
   * falling sound start only once per fall.
   */
  static boolean[] soundPlayed = new boolean[20];
  boolean die_init = false;
  byte die_frame = 0;
  boolean gotoArtefact;
  boolean gotoPoseidon;
  final static int POSEIDON_FRAMES = 10;

  public static void setGameField(int offsetX, int offsetY, int cellW, int cellH) {
    m_GameFieldOffsetX = offsetX;
    m_GameFieldOffsetY = offsetY;
    m_GameFieldCellW = cellW;
    m_GameFieldCellH = cellH;
  }

  void die() {
    m_die = true;
  }

  public void fall(int rows) {
    fall(rows, true);
  }

  /**
   * Acceleration scales with the drop: cellH 20 and rows 2 give 20*2*65536/500 = 5242 added to the
   * velocity per unit of dt.
   */
  public void fall(int rows, boolean bounce) {
    m_falling = true;
    m_groundY = m_fieldY + rows;
    m_ScreenGroundY = m_GameFieldOffsetY + (m_groundY - 1)
        * m_GameFieldCellH;
    m_ScreenYCalc = m_ScreenY << 16;
    m_ScreenXCalc = m_ScreenX << 16;
    m_GravityVy = m_GameFieldCellH * rows * 65536 / 500;
    m_Vy = 0;
    if (bounce)
      m_bounceFrame = 2;
    soundPlayed[m_fieldX] = false;
  }

  boolean isNotActive() {
    // Negative types never count as busy.
    return ((m_type > -1) && (m_falling || m_die));
  }

  /**
   * toRow sets the horizontal target m_groundX and toCol the vertical m_groundY; velocity is not
   * reset, and update clamps each axis at its target.
   */
  public void move(byte toRow, byte toCol) {
    m_ScreenYCalc = m_ScreenY << 16;
    m_ScreenXCalc = m_ScreenX << 16;
    m_move = true;
    m_groundX = toRow;
    int mdx = m_groundX - m_fieldX;
    m_groundY = toCol;
    m_GravityVy = (m_groundY - m_fieldY) * m_GameFieldCellH * 65536
        / 500;
    m_GravityVx = mdx * m_GameFieldCellW * 65536 / 500;
    m_ScreenGroundY = m_GameFieldOffsetY + (m_groundY - 1)
        * m_GameFieldCellH;
    m_ScreenGroundX = m_GameFieldOffsetX + (m_groundX - 1)
        * m_GameFieldCellW;
  }

  public void setElement(byte animation, int atRow, int atCol, byte state) {
    m_type = animation;
    m_state = state;
    m_fieldX = atRow;
    m_fieldY = atCol;
    m_groundY = m_fieldY;
    m_groundX = m_fieldX;
    m_artefactPart = 0;
    m_ScreenX = m_GameFieldOffsetX + (m_fieldX - 1)
        * m_GameFieldCellW;
    m_ScreenY = m_GameFieldOffsetY + (m_fieldY - 1)
        * m_GameFieldCellH;
    m_ScreenYCalc = m_ScreenY << 16;
    m_ScreenXCalc = m_ScreenX << 16;
    m_ScreenGroundY = m_ScreenY;
    m_ScreenGroundX = m_ScreenX;
    m_Vy = 0;
    m_Vx = 0;
  }

  /**
   * Returns whether the element was falling, dying, landed or moving at the start of this call,
   * not after it.
   */
  public boolean update(long dt) {
    m_animation = m_falling || m_die || m_falldown || m_move;

    if (m_falling && m_ScreenY < m_ScreenGroundY) {

      // A pending delay is used up before any fall motion starts.
      if (m_fallingDelay > 0) {
        m_fallingDelay = (short) ((m_fallingDelay - dt) > 0 ? (m_fallingDelay - dt)
            : 0);
      } else {

        // With dt 0 or a hint showing, the fall pauses without moving and any remaining rebounds
        // are cancelled.
        if (dt != 0 && !SimpleCanvas.showHint) {
          if (!Boxal.isPlaying(6)
              && !soundPlayed[m_fieldX]) {
            SimpleCanvas.playSfx(6);
          }
          soundPlayed[m_fieldX] = true;
          m_ScreenYCalc += m_Vy;
          m_Vy += m_GravityVy * dt;
          m_ScreenY = m_ScreenYCalc >> 16;
          m_ScreenY = (m_ScreenY > m_ScreenGroundY) ? m_ScreenGroundY
              : m_ScreenY;
          // With bounceFrame 2 the first touch rebounds at -8 times the acceleration and the
          // second starts at 0 and just drops back; once none remain it rests on the ground and
          // the next call ends the fall.
          if (m_ScreenY == m_ScreenGroundY) {
            if (m_bounceFrame-- > 0) {
              m_ScreenY = m_ScreenGroundY - 1;
              m_ScreenYCalc = m_ScreenY << 16;
              m_Vy = -m_GravityVy * m_bounceFrame * 8;
            } else
              m_bounceFrame = 0;
          }
        } else {
          m_bounceFrame = 0;
          m_Vy = Math.abs(m_Vy);
        }
      }
    } else {
      // Landing commits the target row as the field row and sets m_falldown, which this method
      // never clears.
      if (m_falling) {
        m_ScreenY = m_ScreenGroundY;
        m_falldown = true;
        m_fieldY = m_groundY;
        m_bounceFrame = 0;
        m_Vy = 0;
      }
      m_falling = false;
    }

    if (m_move) {
      // Motion ends only when both axes reach their targets, and only then is the field cell
      // updated.
      if (m_ScreenY == m_ScreenGroundY && m_ScreenX == m_ScreenGroundX) {
        m_Vy = m_Vx = 0;
        m_fieldY = m_groundY;
        m_fieldX = m_groundX;
        m_move = false;
      } else {
        m_ScreenYCalc += m_Vy;
        m_ScreenXCalc += m_Vx;
        m_Vy += m_GravityVy * dt;
        m_Vx += m_GravityVx * dt;
        m_ScreenY = m_ScreenYCalc >> 16;
        m_ScreenX = m_ScreenXCalc >> 16;

        if (m_GravityVx < 0)
          m_ScreenX = (m_ScreenX < m_ScreenGroundX) ? m_ScreenGroundX
              : m_ScreenX;
        else if (m_GravityVx > 0)
          m_ScreenX = (m_ScreenX > m_ScreenGroundX) ? m_ScreenGroundX
              : m_ScreenX;

        if (m_GravityVy < 0)
          m_ScreenY = (m_ScreenY < m_ScreenGroundY) ? m_ScreenGroundY
              : m_ScreenY;
        else if (m_GravityVy > 0)
          m_ScreenY = (m_ScreenY > m_ScreenGroundY) ? m_ScreenGroundY
              : m_ScreenY;
      }
    }

    if (m_die) {
      soundPlayed[m_fieldX] = false;
      // A positive state absorbs the hit: 60 becomes 45 with survive type 1, 45 becomes 0 with
      // type 1, and 30 becomes 15 with type 0.
      if (m_state > 0) {
        if (m_state >= 45)
          m_survive_type = 1;
        else
          m_survive_type = 0;
        if (m_state == 45)
          m_state = 0;
        else
          m_state -= 15;
        m_die = false;
        m_survive = true;
      } else {
        m_survive = false;
        if (!die_init) {
          // Types 3 to 7 sink five rows through move and turn dead once that move finishes.
          if (m_type > 2
              && m_type <= 7) {
            move((byte) m_fieldX, (byte) (m_fieldY + 5));
          } else {
            die_frame = 0;
            m_ScreenXCalc = m_ScreenX << 16;
            m_ScreenYCalc = m_ScreenY << 16;
            // Other types fly to a target in POSEIDON_FRAMES steps: from x 100 to artefact x 20
            // the step is (80 << 16) / 10, 8 px per call.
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

          die_init = true;
        } else if (m_type > 2
            && m_type <= 7) {
          if (!m_move) {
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
          // Elements that do not fly, or whose flight has ended, count die_frame to 4 per call and
          // then become dead.
          if (die_frame < 4) {
            die_frame++;
          } else {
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
