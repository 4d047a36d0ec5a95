package app.linkage;

class KeyHandlerPanel extends KeyAdapter
{
    final Button hud;
    final BaseView owner;
    
    KeyHandlerPanel(BaseView student, int pad1, Button baseLEDHandler)
    {
        super(pad1);
        this.owner=student;
        hud=baseLEDHandler;
    }
    @Override
    public boolean handleCharInput(char character, int keyImage)
    {
        if(!isEnabled())
            return super.handleCharInput(character, keyImage);
        // key code 28 fires the controller's listener
        if(keyImage == 28)
        {
            hud.getListener().onChange(0, 0, 0);
            return true;
        }
        return super.handleCharInput(character, keyImage);
    }
}
