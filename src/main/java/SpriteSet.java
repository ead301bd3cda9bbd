// The sprite type GameScreen holds in its sprite slots; all of it is Sprite's.
class SpriteSet extends Sprite {
}
