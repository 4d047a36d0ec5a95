package app.linkage;

class SelectionHandler
implements ChangeListener
{
    final BaseView game;
    SelectionHandler(BaseView game)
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
            game.handleNavigation(e);
        }
    }
}
