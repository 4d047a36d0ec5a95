package app.linkage;

class SelectionHandler
implements ChangeListener
{
    final Entity game;
    SelectionHandler(Entity game)
    {
        this.game=game;
    }
    @Override
    public void onChange(int cause, int childIndex, int index)
    {
        if(index == 0)
        {
            Navigation e=Client.createNavigation();
            game.setNavigation(e);
            game.showNavigation(e);
        }
    }
}
