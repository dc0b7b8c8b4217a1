/**
 * The constants interface that the game canvas implements; its sprite and menu tables stand in
 * the table interfaces beside it (LevelTable, SpriteIndexTable, ...), which callers name directly.
 */
interface GameListener
{
}
